/*
 * Has the same fields as MineResponse, except that TOFOCUS is a String here and ISFOCUS takes the
 * place of INVITECODE.
 */
package com.bravavan.sweetpraise.response;

public class HisPageResponse {

    public String NAME;
    public String HEADIMG;
    public String SEX;
    public String PROVINCE;
    public String CITY;
    public String COUNTRY;
    public int GRADE;
    public String FOCUSNUM;
    public String PRAISENUM;
    public String PHONE;
    public String TOFOCUS;
    public int ISFOCUS;
    public String AUTHENTICATION;
    public String INTRODUCE;
}
