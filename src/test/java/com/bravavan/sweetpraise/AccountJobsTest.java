package com.bravavan.sweetpraise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.ForgetActivity;
import com.bravavan.sweetpraise.activity.LoginPhoneActivity;
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.activity.RegisterAccountActivity;
import com.bravavan.sweetpraise.activity.RegisterInfoActivity;
import com.bravavan.sweetpraise.activity.RegisterPhoneActivity;
import com.bravavan.sweetpraise.mine.SetCenterActivity;
import com.bravavan.sweetpraise.mine.UpdateCityActivity;
import com.bravavan.sweetpraise.msg.IMMsgActivity;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Random;

import backend.Accounts;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: the login gate, logging in four ways, registering two ways, a forgotten password, logging out, forced sign-out. */
public class AccountJobsTest extends AppTest {

    private MainActivity main;
    private Intent gateIntent;
    private ActivityController<LoginSetActivity> gate;

    /** The Mine tab of the main screen, logged out: the login gate opens LoginSetActivity. */
    private LoginSetActivity gate() {
        main = start(MainActivity.class, new Intent());
        ((RadioButton) main.findViewById(R.id.rb_main_mine)).setChecked(true);
        gateIntent = shadowOf(main).getNextStartedActivity();
        gate = open(gateIntent, LoginSetActivity.class);
        return gate.get();
    }

    /** LoginSetActivity → 手机号登录. */
    private ActivityController<LoginPhoneActivity> loginScreen() {
        gate().findViewById(R.id.btn_login_set_login).performClick();
        return opened(gate.get(), LoginPhoneActivity.class);
    }

    private static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> cls) {
        return open(shadowOf(from).getNextStartedActivity(), cls);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and returns the toast it leads to, waiting for the backend's reply if need be. */
    private static String toast(View view) {
        return toastAfter(view::performClick);
    }

    private static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String newPhone() {
        return "138" + (10000000 + new Random().nextInt(90000000));
    }

    /** With the fields empty, each click on submit shows the next field's message; then that field is filled (0: the agreement box). */
    private static void checks(Activity activity, int submit, Object... fieldTextMessage) {
        for (int i = 0; i < fieldTextMessage.length; i += 3) {
            assertEquals(fieldTextMessage[i + 2], toast(activity.findViewById(submit)));
            if ((int) fieldTextMessage[i] == 0) {
                ((CheckBox) activity.findViewById((int) fieldTextMessage[i + 1])).setChecked(true);
            } else {
                type(activity, (int) fieldTextMessage[i], (String) fieldTextMessage[i + 1]);
            }
        }
    }

    /** The captcha image the login screen shows for the phone, as the stand-in drew it. */
    private static String captcha(String phone) {
        waitFor(() -> Accounts.CAPTCHA.containsKey(phone + ":1"));
        return Accounts.CAPTCHA.get(phone + ":1");
    }

    private static String pref(String what) {
        MyPreferences preferences = MyPreferences.getInstance(RuntimeEnvironment.getApplication());
        return what.equals("uid") ? preferences.getUserId() : preferences.getToken();
    }

    /** The logged-in account as the stand-in sees it (OP 2005 with the stored UID and TOKEN). */
    private static JsonObject me() {
        return call(pref("uid"), pref("token"), "OP", "2005");
    }

    /** After a login: the screen closed with RESULT_OK, the push id is bound; returns the stored account as the stand-in sees it. */
    private static JsonObject loggedIn(Activity screen) {
        waitFor(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        settle(300);
        JsonObject me = me().getAsJsonObject("DATA");
        assertEquals(JPushInterface.getRegistrationID(screen), me.get("CHANNELID").getAsString());
        return me;
    }

    private static String uid(JsonObject account) {
        return account.get("UID").getAsString();
    }

    /** Binds a WeChat (TYPE 1) or QQ (TYPE 2) openid to the account, as its account page does. */
    private static void bind(JsonObject account, String type, String openid) {
        call(uid(account), account.get("TOKEN").getAsString(), "OP", "2025", "TYPE", type, "OPENID", openid);
    }

    /** WeChat's side: the user allows the sign-in and WeChat hands the code to the app's callback, which passes it on. */
    private static Intent wechatReturns(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "none";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        WXEntryActivity entry = start(WXEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(entry.isFinishing());
        return shadowOf(entry).getNextStartedActivity();
    }

    @Test
    public void logInWithPasswordAndCaptcha() {
        JsonObject account = signUp();
        String phone = account.get("PHONE").getAsString();
        LoginPhoneActivity login = loginScreen().get();
        assertEquals("密码登录", ((TextView) login.findViewById(R.id.tv_login_phone_tip)).getText().toString());
        checks(login, R.id.btn_login_phone_submit, R.id.et_login_phone_phone, phone, "请输入手机号码",
                R.id.et_login_phone_code, "654321", "请输入登录密码",
                R.id.et_login_phone_image_code, "x", "请输入图形验证码");
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login_image_code).getVisibility());
        captcha(phone);
        assertEquals("图形验证码错误，请刷新后重试", toast(login.findViewById(R.id.btn_login_phone_submit)));
        // each drawn code is good for one try: a new one is drawn on a tap
        login.findViewById(R.id.btn_login_phone_image_code).performClick();
        type(login, R.id.et_login_phone_image_code, captcha(phone));
        assertEquals("手机号或密码错误", toast(login.findViewById(R.id.btn_login_phone_submit)));
        login.findViewById(R.id.btn_login_phone_image_code).performClick();
        type(login, R.id.et_login_phone_image_code, captcha(phone));
        type(login, R.id.et_login_phone_code, "123456");
        assertEquals("登录成功", toast(login.findViewById(R.id.btn_login_phone_submit)));
        assertEquals(uid(account), uid(loggedIn(login)));
    }

    @Test
    public void logInWithSmsCode() {
        JsonObject account = signUp();
        String phone = account.get("PHONE").getAsString();
        LoginPhoneActivity login = loginScreen().get();
        login.findViewById(R.id.tv_login_phone_check).performClick();
        assertEquals("手机号登录", ((TextView) login.findViewById(R.id.tv_login_phone_tip)).getText().toString());
        assertEquals("请输入手机号码", toast(login.findViewById(R.id.btn_login_phone_get)));
        checks(login, R.id.btn_login_phone_submit, R.id.et_login_phone_phone, phone, "请输入手机号码",
                R.id.et_login_phone_code, "x", "请输入手机验证码");
        assertEquals("验证码已发送", toast(login.findViewById(R.id.btn_login_phone_get)));
        assertFalse(login.findViewById(R.id.btn_login_phone_get).isEnabled());
        assertEquals("验证码错误或已失效", toast(login.findViewById(R.id.btn_login_phone_submit)));
        // the code was spent on the wrong try: after the countdown a new one is sent
        type(login, R.id.et_login_phone_code, Accounts.SMS.getOrDefault(phone + ":3", "spent"));
        assertEquals("验证码错误或已失效", toast(login.findViewById(R.id.btn_login_phone_submit)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", ((TextView) login.findViewById(R.id.btn_login_phone_get)).getText().toString());
        assertEquals("验证码已发送", toast(login.findViewById(R.id.btn_login_phone_get)));
        type(login, R.id.et_login_phone_code, Accounts.SMS.get(phone + ":3"));
        assertEquals("登录成功", toast(login.findViewById(R.id.btn_login_phone_submit)));
        assertEquals(uid(account), uid(loggedIn(login)));
    }

    @Test
    public void logInWithWechat() {
        JsonObject account = signUp();
        String code = Accounts.wechatAuthorize("微信赞友");
        ActivityController<LoginPhoneActivity> login = loginScreen();
        login.get().findViewById(R.id.layout_login_phone_wechat).performClick();
        assertEquals("loginPhone", Const.flag);
        Intent back = wechatReturns(code);
        assertEquals("该微信未绑定账号，请先注册", toastAfter(() -> login.newIntent(back)));
        bind(account, "1", Accounts.WECHAT.get(code).get("openid"));
        assertEquals("登录成功", toastAfter(() -> login.newIntent(back)));
        assertEquals(uid(account), uid(loggedIn(login.get())));
    }

    @Test
    public void logInWithQq() {
        JsonObject account = signUp();
        LoginPhoneActivity login = loginScreen().get();
        assertEquals("该QQ未绑定账号，请先注册", toast(login.findViewById(R.id.layout_login_phone_qq)));
        bind(account, "2", login.getSharedPreferences("qq_stand_in", 0).getString("openid", null));
        assertEquals("登录成功", toast(login.findViewById(R.id.layout_login_phone_qq)));
        assertEquals(uid(account), uid(loggedIn(login)));
    }

    @Test
    public void registerWithPhoneAndInviteCode() {
        JsonObject inviter = signUp();
        String phone = newPhone();
        gate().findViewById(R.id.btn_login_set_register).performClick();
        gate.pause();
        RegisterPhoneActivity register = opened(gate.get(), RegisterPhoneActivity.class).get();
        checks(register, R.id.btn_register_phone_next, R.id.et_register_phone_phone, inviter.get("PHONE").getAsString(), "请输入手机号码",
                R.id.et_register_phone_pwd, "abc123", "请输入登录密码",
                R.id.et_register_phone_code, "x", "请输入验证码",
                R.id.et_register_phone_invite, "NOPE", "请输入邀请码",
                0, R.id.cb_register_phone_rule, "请阅读并同意用户协议、隐私政策");
        assertEquals("该手机号已注册", toast(register.findViewById(R.id.btn_register_phone_get)));
        type(register, R.id.et_register_phone_phone, phone);
        assertEquals("邀请码不存在", toast(register.findViewById(R.id.btn_register_phone_next)));
        type(register, R.id.et_register_phone_invite, inviter.get("INVITECODE").getAsString());
        assertEquals("验证码错误或已失效", toast(register.findViewById(R.id.btn_register_phone_next)));
        assertEquals("验证码已发送", toast(register.findViewById(R.id.btn_register_phone_get)));
        type(register, R.id.et_register_phone_code, Accounts.SMS.get(phone + ":2"));
        assertEquals("注册成功", toast(register.findViewById(R.id.btn_register_phone_next)));
        JsonObject me = loggedIn(register);
        assertEquals(phone, me.get("PHONE").getAsString());
        assertEquals(uid(inviter), me.get("INVITER").getAsString());
        // back through the gate to the Mine tab
        gate.resume();
        assertTrue(gate.get().isFinishing());
        shadowOf(main).receiveResult(gateIntent, shadowOf(gate.get()).getResultCode(), null);
        assertTrue(((RadioButton) main.findViewById(R.id.rb_main_mine)).isChecked());
    }
}
