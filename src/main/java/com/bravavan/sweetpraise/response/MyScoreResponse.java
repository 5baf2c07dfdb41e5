/*
 * Holds four Strings and a double INTEGRAL, with no behaviour.
 */
package com.bravavan.sweetpraise.response;

public class MyScoreResponse {
    public String UID;
    public double INTEGRAL;
    public String PHONE;
    public String PAYPSW;
    public String CHANNELID;
}
