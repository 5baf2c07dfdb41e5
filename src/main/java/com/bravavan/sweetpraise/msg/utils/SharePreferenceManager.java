/*
 * Stores the IM user name, avatar path and password as strings in a private preferences file named
 * im_account, all through static methods. Getters return null when nothing is cached. Setters use
 * apply(), so they return before the write reaches disk.
 */
package com.bravavan.sweetpraise.msg.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravavan.sweetpraise.App;

/**
 * 缓存IM账号（用户名、头像、密码）
 */
public class SharePreferenceManager {
    private static final String NAME = "im_account";
    private static final String KEY_USERNAME = "cached_username";
    private static final String KEY_AVATAR_PATH = "cached_avatar_path";
    private static final String KEY_PSW = "cached_psw";

    /**
     * This goes through App.getInstance(), so it works only after the Application's onCreate has
     * run.
     */
    private static SharedPreferences getPreferences() {
        return App.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setCachedUsername(String userName) {
        getPreferences().edit().putString(KEY_USERNAME, userName).apply();
    }

    public static String getCachedUsername() {
        return getPreferences().getString(KEY_USERNAME, null);
    }

    public static void setCachedAvatarPath(String path) {
        getPreferences().edit().putString(KEY_AVATAR_PATH, path).apply();
    }

    public static void setCachedPsw(String password) {
        getPreferences().edit().putString(KEY_PSW, password).apply();
    }

    public static String getCachedPsw() {
        return getPreferences().getString(KEY_PSW, null);
    }
}
