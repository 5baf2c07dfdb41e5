/*
 * Serializable holder of two String fields, CODE and VALUE, with no behaviour.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;

public class AskOurResponse implements Serializable {

    public String CODE;
    public String VALUE;
}
