/*
 * Serializable holder of five String fields; VALUE and CREATEDATE stay text and are not parsed
 * here.
 */
package com.bravavan.sweetpraise.response;

import java.io.Serializable;

/**
 * Description：点赞当天享受过哪些权益
 */

public class PraiseFlowerTodayResponse implements Serializable{
    public String VALUE;
    public String CREATEDATE;
    public String TYPE;
    public String SOURCE;
    public String CONTENT;
}
