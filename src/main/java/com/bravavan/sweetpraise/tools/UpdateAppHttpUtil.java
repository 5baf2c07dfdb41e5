package com.bravavan.sweetpraise.tools;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.vector.update_app.HttpManager;

import java.util.Map;

/**
 * 版本更新的网络请求，结果回到主线程
 */
public class UpdateAppHttpUtil implements HttpManager {

    @Override
    public void asyncGet(String url, Map<String, String> params, final HttpManager.Callback callBack) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        StringRequest request = new StringRequest(Request.Method.GET, builder.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callBack.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.onError(String.valueOf(error));
            }
        });
        request.setShouldCache(false);
        AsynHttpRequest.getQueue(App.getInstance()).add(request);
    }
}
