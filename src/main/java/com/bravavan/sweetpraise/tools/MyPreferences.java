package com.bravavan.sweetpraise.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {
    private static MyPreferences instance;
    private Context context;
    private SharedPreferences sp;

    private MyPreferences(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("sweetpraise", Context.MODE_PRIVATE);
    }

    public static MyPreferences getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MyPreferences(context.getApplicationContext());
        }
        return instance;
    }

    private String get(String key) {
        return sp.getString(key, "");
    }

    private void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String getUserId() { return get("userId"); }

    public void setUserId(String userId) { put("userId", userId); }

    public String getToken() { return get("token"); }

    public void setToken(String token) { put("token", token); }

    public String getPhone() { return get("phone"); }

    public void setPhone(String phone) { put("phone", phone); }

    public String getWallet() { return get("wallet"); }

    public void setWallet(String wallet) { put("wallet", wallet); }

    public String getPassword() { return get("password"); }

    public void setPassword(String password) { put("password", password); }

    public String getIdCard() { return get("idCard"); }

    public void setIdCard(String idCard) { put("idCard", idCard); }

    public String getRealName() { return get("realName"); }

    public void setRealName(String realName) { put("realName", realName); }

    public String getWechat() { return get("wechat"); }

    public void setWechat(String wechat) { put("wechat", wechat); }

    /**
     * 支付密码开关，"0" 未设置
     */
    public String getPWDSW() { return sp.getString("pwdsw", "0"); }

    public void setPWDSW(String pwdsw) { put("pwdsw", pwdsw); }

    /**
     * 搜索历史（JSON 数组）
     */
    public String getHomeHistory() { return get("homeHistory"); }

    public void setHomeHistory(String history) { put("homeHistory", history); }

    public boolean getShowRight() { return sp.getBoolean("showRight", false); }

    public void setShowRight(boolean showRight) { sp.edit().putBoolean("showRight", showRight).apply(); }

    public boolean getGuide() { return sp.getBoolean("guide", false); }

    public void setGuide(boolean guide) { sp.edit().putBoolean("guide", guide).apply(); }

    /**
     * 头像签名，头像更新后变化以刷新图片缓存
     */
    public String getHead_sign() { return get("headSign"); }

    /**
     * 退出登录：清除账户信息，保留协议与引导页状态
     */
    public void clear() {
        boolean showRight = getShowRight();
        boolean guide = getGuide();
        sp.edit().clear().putBoolean("showRight", showRight).putBoolean("guide", guide).apply();
    }
}
