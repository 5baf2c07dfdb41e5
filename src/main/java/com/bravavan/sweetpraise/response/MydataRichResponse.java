/*
 * Serializable holder of five doubles and an int UID, unlike the String UID in most other holders.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;

public class MydataRichResponse implements Serializable {
    public double PRENTICENUM;
    public double YESTERDAYINTEGRAL;
    public double INTEGRAL;
    public double SUBINTEGRAL;
    public double INCOMECURRENCY;
    public int UID;

}
