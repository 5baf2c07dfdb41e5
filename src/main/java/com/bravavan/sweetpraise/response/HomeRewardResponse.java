/*
 * Holds three Strings and the boolean ISSHOW, with no behaviour.
 */
package com.bravavan.sweetpraise.response;

public class HomeRewardResponse {
    public String CODE;
    public String  VALUE;
    public boolean ISSHOW;
    public String  ICON;
}
