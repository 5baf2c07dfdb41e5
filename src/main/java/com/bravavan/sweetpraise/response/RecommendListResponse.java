package com.bravavan.sweetpraise.response;

import java.util.List;
import java.util.Map;

/**
 * 推荐、热门、分类动态
 */
public class RecommendListResponse {
    public List<RecommendList> DATA;

    public class RecommendList {
        public String DID;
        public String NAME;
        public String IMG;
        public String CONTENT;
        public String HEADIMG;
        public int AGREE;
        public int ISPRAISE;
        public Map<String, String> ATUSER;
    }
}
