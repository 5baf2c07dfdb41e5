/*
 * Serializable holder of three String fields; NUM stays text, not a number.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;

public class PraiseFlowerResponse implements Serializable {

    public String ID;
    public String NUM;
    public String DATE_DAY;
}
