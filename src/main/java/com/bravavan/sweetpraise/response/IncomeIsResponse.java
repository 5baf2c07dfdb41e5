package com.bravavan.sweetpraise.response;

/**
 * Unlike most responses here, these field names are lowercase: id, code, content.
 */
public class IncomeIsResponse {
    public String id;
    public String code;
    public String content;
}
