/*
 * Serializable holder in which GRADE and TOFOCUS are ints and every other field is a String;
 * INVITECODE appears here but not in HisPageResponse.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;

public class MineResponse implements Serializable {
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
    public String INVITECODE;
    public int TOFOCUS;
    public String AUTHENTICATION;
    public String INTRODUCE;
}
