package com.bravavan.sweetpraise.response;

/**
 * 省、市、区
 */
public class ShengResponse {
    public String code;
    public String name;
    public String parent_code;
}
