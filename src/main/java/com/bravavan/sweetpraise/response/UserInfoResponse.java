package com.bravavan.sweetpraise.response;

/**
 * 我的账户信息
 */
public class UserInfoResponse {
    public String PHONE;
    public String WXOPENID;
    public String QQOPENID;
    public String HEADIMG;
    public String NAME;
    public String SEX;
    public String BIRTH;
    public String PROVINCE;
    public String CITY;
    public String COUNTRY;
    public String INTRODUCE;
}
