/*
 * Holds two double totals, an int PRENTICENUM and the String INVITECODE.
 */
package com.bravavan.sweetpraise.response;

public class CircleResponse {

    public double TODAYSUBINTEGRAL;
    public double SUBINTEGRAL;
    public int PRENTICENUM;
    public String INVITECODE;
}
