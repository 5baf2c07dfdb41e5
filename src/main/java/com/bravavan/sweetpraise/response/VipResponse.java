package com.bravavan.sweetpraise.response;

/**
 * 会员等级
 */
public class VipResponse {
    public String USER_GRADE_ID;
    public String NAME;
    public String PRICE;
    public String MAXPUBLISHTIMES;
    public String EQUITY;
}
