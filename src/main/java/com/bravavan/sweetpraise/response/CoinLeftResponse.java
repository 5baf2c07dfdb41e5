/*
 * Holds one double, CURRENCY, with no other fields or methods.
 */
package com.bravavan.sweetpraise.response;

public class CoinLeftResponse {
    public double CURRENCY;
}
