package com.vector.update_app;

import java.util.Map;

/**
 * Stand-in for com.vector.update_app.HttpManager (app updater, not served): the app's own HTTP
 * client for the update check, answering with the reply body.
 */
public interface HttpManager {
    void asyncGet(String url, Map<String, String> params, Callback callBack);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }
}
