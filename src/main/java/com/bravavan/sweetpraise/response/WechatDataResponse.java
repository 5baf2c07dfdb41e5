package com.bravavan.sweetpraise.response;

/**
 * 微信用户信息
 */
public class WechatDataResponse {
    public String openid;
    public String nickname;
    public String sex;
    public String province;
    public String city;
    public String country;
    public String headimgurl;
}
