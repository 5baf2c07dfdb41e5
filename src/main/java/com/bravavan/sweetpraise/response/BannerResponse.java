/*
 * Holds a single String field, IMG, with no behaviour.
 */
package com.bravavan.sweetpraise.response;

public class BannerResponse {

    public String IMG;
}
