/*
 * Holds only public String fields, even GRADE and STATUS, so any numeric use needs parsing first.
 */
package com.bravavan.sweetpraise.response;

public class LoginResponse {

    public String WALLETADDR;
    public String UID;
    public String TOKEN;
    public String PHONE;
    public String PASSWORD;
    public String QQOPENID;
    public String WXOPENID;
    public String INVITECODE;
    public String CHANNELID;
    public String NAME;
    public String SEX;
    public String HEADIMG;
    public String AUTHENTICATION;
    public String BIRTH;
    public String PROVINCE;
    public String CITY;
    public String COUNTRY;
    public String STATUS;
    /**
     * GRADE is a String here but an int in MineResponse and HisPageResponse.
     */
    public String GRADE;
    public String INVITER;
    public String INTRODUCE;
    public String CREATETIME;
}
