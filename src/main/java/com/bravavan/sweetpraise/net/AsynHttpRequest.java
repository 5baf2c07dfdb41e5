/*
 * Sends form POSTs through one shared Volley queue and turns the server's JSON envelope into
 * callbacks. Each request copies the caller's params, adds the stored UID and TOKEN, optionally
 * shows a loading dialog, and posts with no cache, no retry and a 10 second timeout. CODE "200"
 * calls onRequestSuccess with DATA converted to the requested class, and any other CODE calls
 * onRequestFail with CODE and MSG. A body that is not JSON, or whose DATA cannot be converted,
 * goes to onError. Volley errors also go to onError, with isTimeout true when there is no HTTP
 * response.
 */
package com.bravavan.sweetpraise.net;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.google.gson.Gson;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口请求：POST 表单（带登录用户的 UID、TOKEN），返回 {"CODE":"200","MSG":..,"DATA":..}
 */
public class AsynHttpRequest {
    private static RequestQueue queue;

    /**
     * The queue is created on first use with the application context, so it is not tied to any one
     * activity.
     */
    public static RequestQueue getQueue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    public static <T> void httpPost(boolean showLoading, Context context, String url, Map<String, String> params,
                                    final Class<T> clazz, final JsonHttpRepSuccessListener<T> successListener,
                                    final JsonHttpRepFailListener failListener) {
        final Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are sent as empty strings; for example, a null USER_ID goes out as an
            // empty USER_ID field.
            form.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        MyPreferences preferences = MyPreferences.getInstance(context);
        // These are put after the caller's keys, so they replace any UID or TOKEN the caller
        // passed.
        form.put("UID", preferences.getUserId());
        form.put("TOKEN", preferences.getToken());

        // A dialog is created only when showLoading is true and the context is an Activity;
        // otherwise it stays null and each dialog step is skipped.
        final LoadingDialog dialog = showLoading && context instanceof Activity ? new LoadingDialog(context) : null;
        if (dialog != null) {
            dialog.setLoadingText("加载中...").show();
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (dialog != null) {
                    dialog.close();
                }
                Object data;
                String code, msg;
                try {
                    JSONObject object = new JSONObject(response);
                    code = object.optString("CODE");
                    msg = object.optString("MSG");
                    // DATA is converted only for CODE "200". A missing CODE never equals "200" and
                    // ends in onRequestFail.
                    data = code.equals("200") ? convert(object.opt("DATA"), clazz) : null;
                } catch (Exception e) {
                    // Parse and conversion failures are reported with isTimeout false, status 200
                    // and the raw body bytes, so callers handle them like HTTP errors.
                    failListener.onError(false, 200, response.getBytes(), null);
                    return;
                }
                if (code.equals("200")) {
                    // convert returns either null or an instance of clazz, so this cast cannot
                    // throw.
                    successListener.onRequestSuccess(clazz.cast(data), msg);
                } else {
                    successListener.onRequestFail(code, msg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null) {
                    dialog.close();
                }
                NetworkResponse response = error.networkResponse;
                if (response == null) {
                    failListener.onError(true, 0, null, null);
                } else {
                    failListener.onError(false, response.statusCode, response.data, response.headers);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return form;
            }
        };
        request.setShouldCache(false);
        // Timeout 10000 ms with zero retries, so a slow request fails once instead of being sent
        // again.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getQueue(context).add(request);
    }

    /**
     * 把 DATA 转成调用方要的类型
     */
    private static Object convert(Object data, Class<?> clazz) throws Exception {
        // A missing or JSON-null DATA gives JSONArray callers an empty array they can loop over;
        // every other class gets null.
        if (data == null || data == JSONObject.NULL) {
            return clazz == JSONArray.class ? new JSONArray() : null;
        }
        // Object.class and values already of the requested type pass through unchanged, for
        // example an array DATA requested as JSONArray.
        if (clazz == Object.class || clazz.isInstance(data)) {
            return data;
        }
        if (clazz == String.class) {
            return data.toString();
        }
        // Asking for JSONArray or JSONObject when DATA is some other type throws, and the caller's
        // onError runs.
        if (clazz == JSONArray.class || clazz == JSONObject.class) {
            throw new Exception("DATA is not a " + clazz.getSimpleName());
        }
        // Any other class is filled from DATA's JSON text by Gson, for example a profile object
        // read into HisPageResponse fields by name.
        return new Gson().fromJson(data.toString(), clazz);
    }
}
