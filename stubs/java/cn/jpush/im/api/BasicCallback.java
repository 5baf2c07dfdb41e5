package cn.jpush.im.api;

/**
 * Stand-in for JMessage's cn.jpush.im.api.BasicCallback (IM service, not served): the answer to
 * a request, 0 meaning success.
 */
public abstract class BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage);
}
