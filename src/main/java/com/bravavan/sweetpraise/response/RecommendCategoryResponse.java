package com.bravavan.sweetpraise.response;

/**
 * 动态分类
 */
public class RecommendCategoryResponse {
    public int CID;
    public String NAME;
    public String ISRECOMMEND;
    public String ISHOT;
}
