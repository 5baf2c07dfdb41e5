package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for QQ Connect's com.tencent.tauth.Tencent (QQ sign-in, not served): login completes
 * with the openid of the QQ account signed in on this device (one per install, kept in
 * SharedPreferences), a fresh access_token and its expires_in, as the JSON object the listener
 * reads. Activity results are accepted; no QQ screen is opened.
 */
public class Tencent {
    private final Context context;
    private String accessToken;
    private String expiresIn;
    private String openId;

    private Tencent(Context context) {
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context.getApplicationContext());
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        SharedPreferences prefs = context.getSharedPreferences("qq_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("openid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("openid", id).apply();
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("openid", id);
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", "7776000");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    public void setAccessToken(String token, String expiresIn) {
        this.accessToken = token;
        this.expiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
