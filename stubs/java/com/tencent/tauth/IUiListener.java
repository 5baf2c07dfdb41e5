package com.tencent.tauth;

/**
 * Stand-in for QQ Connect's com.tencent.tauth.IUiListener (QQ sign-in, not served): the outcome
 * of a QQ request.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
