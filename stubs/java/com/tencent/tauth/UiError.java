package com.tencent.tauth;

/**
 * Stand-in for QQ Connect's com.tencent.tauth.UiError (QQ sign-in, not served): a failed request.
 */
public class UiError {
    public String errorDetail;
}
