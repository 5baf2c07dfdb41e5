/*
 * Runs the account flows end to end under Robolectric. Each test opens real activities from the
 * intents the previous screen started, clicks views, and checks the toasts, results and finishing
 * state they produce. It then reads the account back through call to confirm what was stored.
 * Codes sent by SMS or drawn as captchas are read from the backend.Accounts maps, and WeChat, QQ
 * and the IM service are driven from the test side. gate() and loggedInOn set the shared main,
 * gate and gateIntent fields, which later steps use to resume the gate and hand results back to
 * main.
 */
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
import android.view.ViewGroup;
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
import com.bravavan.sweetpraise.mine.MineFragment;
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

    /**
     * The main screen of the current test, set by gate() or loggedInOn and later checked for
     * finishing or sent results.
     */
    private MainActivity main;
    /**
     * Kept so the gate's result can be delivered back to main as the answer to this start.
     */
    private Intent gateIntent;
    /**
     * Kept as a controller so a test can pause and resume the gate around the screens it opens.
     */
    private ActivityController<LoginSetActivity> gate;

    /** The Mine tab of the main screen, logged out: the login gate opens LoginSetActivity. */
    private LoginSetActivity gate() {
        main = start(MainActivity.class, new Intent());
        ((RadioButton) main.findViewById(R.id.rb_main_mine)).setChecked(true);
        // getNextStartedActivity removes the intent it returns, so each recorded start is read
        // once.
        gateIntent = shadowOf(main).getNextStartedActivity();
        gate = open(gateIntent, LoginSetActivity.class);
        return gate.get();
    }

    /** LoginSetActivity → 手机号登录. */
    private ActivityController<LoginPhoneActivity> loginScreen() {
        gate().findViewById(R.id.btn_login_set_login).performClick();
        // The click is on the gate, so the gate's next started activity is the login screen.
        return opened(gate.get(), LoginPhoneActivity.class);
    }

    private static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls) {
        // Fails fast if the screen started anything other than the expected class; setup then
        // takes the activity to a resumed, visible state.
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
        // Reset first, so a toast from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String newPhone() {
        // nextInt(90000000) keeps the suffix within 10000000..99999999, so the number always has
        // 11 digits (13810000005 for a draw of 5). Being random, each test likely gets an
        // unregistered number.
        return "138" + (10000000 + new Random().nextInt(90000000));
    }

    /** With the fields empty, each click on submit shows the next field's message; then that field is filled (0: the agreement box). */
    private static void checks(Activity activity, int submit, Object... fieldTextMessage) {
        // Arguments come in triples (field id, text, expected message), so their count must be a
        // multiple of 3. The order must match the screen's validation order, since each click
        // expects the message for the first field still empty.
        for (int i = 0; i < fieldTextMessage.length; i += 3) {
            assertEquals(fieldTextMessage[i + 2], toast(activity.findViewById(submit)));
            // A leading 0 marks a checkbox triple: the next item is the checkbox id, which is
            // checked instead of typed into.
            if ((int) fieldTextMessage[i] == 0) {
                ((CheckBox) activity.findViewById((int) fieldTextMessage[i + 1])).setChecked(true);
            } else {
                type(activity, (int) fieldTextMessage[i], (String) fieldTextMessage[i + 1]);
            }
        }
    }

    /** The captcha image the login screen shows for the phone, as the stand-in drew it. */
    private static String captcha(String phone) {
        // The :1 suffix is the captcha key; SMS codes below are keyed :2 for registration, :3 for
        // SMS login and :4 for a password reset.
        waitFor(() -> Accounts.CAPTCHA.containsKey(phone + ":1"));
        return Accounts.CAPTCHA.get(phone + ":1");
    }

    private static MyPreferences prefs() {
        return MyPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The logged-in account as the stand-in sees it (OP 2005 with the stored UID and TOKEN). */
    private static JsonObject me() {
        return call(prefs().getUserId(), prefs().getToken(), "OP", "2005");
    }

    /** After a login: the screen closed with RESULT_OK, the push id is bound; returns the stored account as the stand-in sees it. */
    private static JsonObject loggedIn(Activity screen) {
        // The screen finishes only after the login reply arrives, so the wait comes before reading
        // its result.
        waitFor(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The account is read after settle(300); the CHANNELID check below needs it to carry this
        // device's push registration id.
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
        // OP 2025 is sent with the account's own UID and TOKEN.
        call(uid(account), account.get("TOKEN").getAsString(), "OP", "2025", "TYPE", type, "OPENID", openid);
    }

    /** WeChat's side: the user allows the sign-in and WeChat hands the code to the app's callback, which passes it on. */
    private static Intent wechatReturns(String code) {
        // Builds a successful authorization response carrying the code the backend issued.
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
        // The SDK send records a started activity on the application, which is then launched as
        // WXEntryActivity so its onResp runs.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        WXEntryActivity entry = start(WXEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // onResp finishes the callback screen; the intent it started is what the test then
        // delivers.
        assertTrue(entry.isFinishing());
        return shadowOf(entry).getNextStartedActivity();
    }

    @Test
    public void logInWithPasswordAndCaptcha() {
        JsonObject account = signUp();
        String phone = account.get("PHONE").getAsString();
        LoginPhoneActivity login = loginScreen().get();
        // The login screen opens in password mode.
        assertEquals("密码登录", ((TextView) login.findViewById(R.id.tv_login_phone_tip)).getText().toString());
        // Validation order: phone, then password, then image code.
        checks(login, R.id.btn_login_phone_submit, R.id.et_login_phone_phone, phone, "请输入手机号码",
                R.id.et_login_phone_code, "654321", "请输入登录密码",
                R.id.et_login_phone_image_code, "x", "请输入图形验证码");
        // The captcha row is shown in password mode.
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login_image_code).getVisibility());
        // Waits until a captcha exists for this phone before expecting the wrong-code message for
        // "x".
        captcha(phone);
        assertEquals("图形验证码错误，请刷新后重试", toast(login.findViewById(R.id.btn_login_phone_submit)));
        // each drawn code is good for one try: a new one is drawn on a tap
        login.findViewById(R.id.btn_login_phone_image_code).performClick();
        type(login, R.id.et_login_phone_image_code, captcha(phone));
        // The captcha is right but 654321 is not the password, so the phone-or-password error
        // shows. That try spends the captcha, hence another refresh.
        assertEquals("手机号或密码错误", toast(login.findViewById(R.id.btn_login_phone_submit)));
        login.findViewById(R.id.btn_login_phone_image_code).performClick();
        type(login, R.id.et_login_phone_image_code, captcha(phone));
        // 123456 is the password the signed-up account logs in with.
        type(login, R.id.et_login_phone_code, "123456");
        assertEquals("登录成功", toast(login.findViewById(R.id.btn_login_phone_submit)));
        assertEquals(uid(account), uid(loggedIn(login)));
    }

    @Test
    public void logInWithSmsCode() {
        JsonObject account = signUp();
        String phone = account.get("PHONE").getAsString();
        LoginPhoneActivity login = loginScreen().get();
        // Switches to SMS-code mode, which shows a different title and checks the code field
        // instead of the password.
        login.findViewById(R.id.tv_login_phone_check).performClick();
        assertEquals("手机号登录", ((TextView) login.findViewById(R.id.tv_login_phone_tip)).getText().toString());
        assertEquals("请输入手机号码", toast(login.findViewById(R.id.btn_login_phone_get)));
        checks(login, R.id.btn_login_phone_submit, R.id.et_login_phone_phone, phone, "请输入手机号码",
                R.id.et_login_phone_code, "x", "请输入手机验证码");
        assertEquals("验证码已发送", toast(login.findViewById(R.id.btn_login_phone_get)));
        // The get-code button stays disabled during the resend countdown.
        assertFalse(login.findViewById(R.id.btn_login_phone_get).isEnabled());
        // Captured now, before the wrong try below spends it.
        String sent = Accounts.SMS.get(phone + ":3");
        assertEquals("验证码错误或已失效", toast(login.findViewById(R.id.btn_login_phone_submit)));
        // the code was spent on the wrong try: after the countdown a new one is sent
        type(login, R.id.et_login_phone_code, sent);
        assertEquals("验证码错误或已失效", toast(login.findViewById(R.id.btn_login_phone_submit)));
        // Advancing the main looper 61 seconds ends the countdown and restores the button label.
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
        // The backend issues a code for a new WeChat user named 微信赞友; WECHAT maps that code to the
        // user's openid.
        String code = Accounts.wechatAuthorize("微信赞友");
        ActivityController<LoginPhoneActivity> login = loginScreen();
        login.get().findViewById(R.id.layout_login_phone_wechat).performClick();
        // The WeChat button records where the callback must route the code.
        assertEquals("loginPhone", Const.flag);
        Intent back = wechatReturns(code);
        // newIntent delivers the forwarded intent to the existing login screen, matching the
        // SINGLE_TOP and CLEAR_TOP flags WXEntryActivity sets. The same intent is sent again after
        // binding.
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
        // The QQ click leaves its openid in the screen's shared preferences, which is what gets
        // bound here.
        bind(account, "2", login.getSharedPreferences("qq_stand_in", 0).getString("openid", null));
        assertEquals("登录成功", toast(login.findViewById(R.id.layout_login_phone_qq)));
        assertEquals(uid(account), uid(loggedIn(login)));
    }

    @Test
    public void registerWithPhoneAndInviteCode() {
        JsonObject inviter = signUp();
        String phone = newPhone();
        gate().findViewById(R.id.btn_login_set_register).performClick();
        // Paused while registration runs; resuming it later must make the gate finish itself.
        gate.pause();
        RegisterPhoneActivity register = opened(gate.get(), RegisterPhoneActivity.class).get();
        // The inviter's phone is already registered; it passes the empty-field checks so the
        // get-code click can report it as taken.
        checks(register, R.id.btn_register_phone_next, R.id.et_register_phone_phone, inviter.get("PHONE").getAsString(), "请输入手机号码",
                R.id.et_register_phone_pwd, "abc123", "请输入登录密码",
                R.id.et_register_phone_code, "x", "请输入验证码",
                R.id.et_register_phone_invite, "NOPE", "请输入邀请码",
                0, R.id.cb_register_phone_rule, "请阅读并同意用户协议、隐私政策");
        assertEquals("该手机号已注册", toast(register.findViewById(R.id.btn_register_phone_get)));
        type(register, R.id.et_register_phone_phone, phone);
        // With a fresh phone and the bad invite code, the invite error comes before any code
        // error.
        assertEquals("邀请码不存在", toast(register.findViewById(R.id.btn_register_phone_next)));
        type(register, R.id.et_register_phone_invite, inviter.get("INVITECODE").getAsString());
        // A valid invite code leaves only the placeholder verification code to fail.
        assertEquals("验证码错误或已失效", toast(register.findViewById(R.id.btn_register_phone_next)));
        assertEquals("验证码已发送", toast(register.findViewById(R.id.btn_register_phone_get)));
        // The :2 code was sent to the new phone by the click just before.
        type(register, R.id.et_register_phone_code, Accounts.SMS.get(phone + ":2"));
        assertEquals("注册成功", toast(register.findViewById(R.id.btn_register_phone_next)));
        JsonObject me = loggedIn(register);
        assertEquals(phone, me.get("PHONE").getAsString());
        // The new account records the inviter's UID.
        assertEquals(uid(inviter), me.get("INVITER").getAsString());
        // back through the gate to the Mine tab
        gate.resume();
        assertTrue(gate.get().isFinishing());
        // The gate's result is handed back by hand, and Mine must stay selected afterwards.
        shadowOf(main).receiveResult(gateIntent, shadowOf(gate.get()).getResultCode(), null);
        assertTrue(((RadioButton) main.findViewById(R.id.rb_main_mine)).isChecked());
    }

    @Test
    public void registerWithWechatProfile() throws IOException {
        JsonObject inviter = signUp();
        String phone = newPhone();
        gate().findViewById(R.id.tv_login_set_wechat).performClick();
        // Starting from the gate sets the flag to loginSet, which WXEntryActivity routes to
        // RegisterInfoActivity.
        assertEquals("loginSet", Const.flag);
        String code = Accounts.wechatAuthorize("微信新人");
        // the profile first fails to load: a tap on the error view asks again
        RegisterInfoActivity[] opened = new RegisterInfoActivity[1];
        // While refusing("2000", …) runs, the profile load fails. The wait ends once the loading
        // layout's last child is a TextView, the error view that is tapped next to retry.
        refusing("2000", () -> {
            opened[0] = open(wechatReturns(code), RegisterInfoActivity.class).get();
            ViewGroup layout = opened[0].findViewById(R.id.loadDataLayout);
            waitFor(() -> layout.getChildAt(layout.getChildCount() - 1) instanceof TextView);
        });
        RegisterInfoActivity info = opened[0];
        ViewGroup layout = info.findViewById(R.id.loadDataLayout);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        TextView name = info.findViewById(R.id.et_register_info_name);
        TextView sex = info.findViewById(R.id.tv_register_info_sex);
        TextView city = info.findViewById(R.id.tv_register_info_city);
        waitFor(() -> "微信新人".equals(name.getText().toString()));
        // Name, sex and region are prefilled from the WeChat profile.
        assertEquals("男", sex.getText().toString());
        assertEquals("中国广东深圳", city.getText().toString());
        // a new avatar from the gallery, uploaded
        info.findViewById(R.id.iv_register_info_head).performClick();
        // Choosing the album starts a picker; its result is delivered below with a 50x50 PNG
        // written to the cache dir.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_picture_album).performClick();
        File png = new File(info.getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Dialog loading = ShadowDialog.getLatestDialog();
        // The latest dialog after the result is the upload progress, which closes when the upload
        // ends.
        waitFor(() -> !loading.isShowing());
        // the sex wheel turned to 女
        sex.performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        View year = wheel.findViewById(R.id.wheel_year);
        // obtain takes (downTime, eventTime, action, x, y, metaState). This sends a down at y 300,
        // then an up at y 0 with no move between, so WheelView applies the whole -300px drag on
        // release.
        year.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        year.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 0, 0));
        // The done button writes the centered wheel item into the sex field.
        wheel.findViewById(R.id.tv_wheel_date_done).performClick();
        assertEquals("女", sex.getText().toString());
        // the region: 浙江省 → 杭州市 → 上城区
        city.performClick();
        Intent toCity = shadowOf(info).getNextStartedActivity();
        UpdateCityActivity cities = open(toCity, UpdateCityActivity.class).get();
        ListView list = cities.findViewById(R.id.xlv_list);
        // Three item clicks drill down the region list: province, then city, then district.
        for (int position : new int[]{10, 0, 0}) {
            list.performItemClick(null, position, 0);
        }
        // The region screen's result is delivered to info by hand.
        shadowOf(info).receiveResult(toCity, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertEquals("中国浙江省杭州市", city.getText().toString());
        // Cleared so the name check runs again; here the agreement box is checked first.
        name.setText("");
        checks(info, R.id.btn_register_info_next, 0, R.id.cb_register_info_rule, "请阅读并同意用户协议、隐私政策",
                R.id.et_register_info_name, "新名字", "请输入用户名");
        // With every field valid, next opens the account step instead of showing a toast.
        info.findViewById(R.id.btn_register_info_next).performClick();
        Intent toAccount = shadowOf(info).getNextStartedActivity();
        RegisterAccountActivity account = open(toAccount, RegisterAccountActivity.class).get();
        // Asking for a code with no phone reports the phone first.
        assertEquals("请输入手机号码", toast(account.findViewById(R.id.btn_register_account_get)));
        checks(account, R.id.btn_register_account_next, R.id.et_register_account_phone, phone, "请输入手机号码",
                R.id.et_register_account_pwd, "abc123", "请输入密码",
                R.id.et_register_account_code, "x", "请输入手机验证码",
                R.id.et_register_account_invite, inviter.get("INVITECODE").getAsString(), "请输入邀请码");
        assertEquals("验证码已发送", toast(account.findViewById(R.id.btn_register_account_get)));
        type(account, R.id.et_register_account_code, Accounts.SMS.get(phone + ":2"));
        assertEquals("注册成功", toast(account.findViewById(R.id.btn_register_account_next)));
        assertTrue(account.isFinishing());
        // Handing back the account step's result makes the profile screen finish with RESULT_OK.
        shadowOf(info).receiveResult(toAccount, shadowOf(account).getResultCode(), null);
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        JsonObject me = me().getAsJsonObject("DATA");
        assertEquals(phone, me.get("PHONE").getAsString());
        assertEquals(Accounts.WECHAT.get(code).get("openid"), me.get("WXOPENID").getAsString());
        // One string compares all the profile fields; 2 is what the backend stores for 女.
        assertEquals("新名字 2 浙江省 杭州市 中国", me.get("NAME").getAsString() + " " + me.get("SEX").getAsString() + " "
                + me.get("PROVINCE").getAsString() + " " + me.get("CITY").getAsString() + " " + me.get("COUNTRY").getAsString());
        // The path shows the avatar was uploaded rather than kept from WeChat.
        assertTrue(me.get("HEADIMG").getAsString().contains("/files/u"));
    }

    @Test
    public void resetForgottenPassword() {
        JsonObject account = signUp();
        String phone = account.get("PHONE").getAsString();
        LoginPhoneActivity login = loginScreen().get();
        login.findViewById(R.id.tv_login_phone_forget).performClick();
        ForgetActivity forget = opened(login, ForgetActivity.class).get();
        assertEquals("请输入手机号码", toast(forget.findViewById(R.id.btn_forget_get)));
        // 10000000000 passes the empty-field checks but is not registered, which the get-code
        // click reports.
        checks(forget, R.id.btn_forget_submit, R.id.et_forget_phone, "10000000000", "请输入手机号码",
                R.id.et_forget_pwd, "new789", "请输入密码",
                R.id.et_forget_code, "x", "请输入手机验证码");
        assertEquals("该手机号未注册", toast(forget.findViewById(R.id.btn_forget_get)));
        type(forget, R.id.et_forget_phone, phone);
        assertEquals("验证码已发送", toast(forget.findViewById(R.id.btn_forget_get)));
        // The :4 code is the one sent for the reset.
        type(forget, R.id.et_forget_code, Accounts.SMS.get(phone + ":4"));
        assertEquals("密码修改成功", toast(forget.findViewById(R.id.btn_forget_submit)));
        assertTrue(forget.isFinishing());
        // back on the login screen: the old password no longer logs in, the new one does
        type(login, R.id.et_login_phone_phone, phone);
        // 123456 is the old password, now rejected.
        type(login, R.id.et_login_phone_code, "123456");
        type(login, R.id.et_login_phone_image_code, captcha(phone));
        assertEquals("手机号或密码错误", toast(login.findViewById(R.id.btn_login_phone_submit)));
        login.findViewById(R.id.btn_login_phone_image_code).performClick();
        type(login, R.id.et_login_phone_image_code, captcha(phone));
        type(login, R.id.et_login_phone_code, "new789");
        assertEquals("登录成功", toast(login.findViewById(R.id.btn_login_phone_submit)));
        assertEquals(uid(account), uid(loggedIn(login)));
    }

    /** The main screen logged in as a new account, on the tab of the radio button. */
    private JsonObject loggedInOn(int tab) {
        JsonObject account = signUp();
        // Stored before MainActivity starts, so it opens logged in.
        useAccount(account);
        main = start(MainActivity.class, new Intent());
        ((RadioButton) main.findViewById(tab)).setChecked(true);
        settle(300);
        return account;
    }

    /** Logged out: prefs cleared, MainActivity opened afresh, the other screens closed, the token no longer accepted. */
    private static void assertLoggedOut(JsonObject account, Activity from) {
        waitFor(() -> prefs().getUserId().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
        // OP 2005 with the old token now answers CODE -2, so the server no longer accepts it.
        assertEquals("-2", call(uid(account), account.get("TOKEN").getAsString(), "OP", "2005").get("CODE").getAsString());
    }

    @Test
    public void logOutFromSettings() {
        JsonObject account = loggedInOn(R.id.rb_main_mine);
        // The settings entry is the title menu in the Mine fragment's view.
        MineFragment.instance.getView().findViewById(R.id.tv_view_title_menu).performClick();
        SetCenterActivity settings = opened(main, SetCenterActivity.class).get();
        settings.findViewById(R.id.btn_set_center_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出当前账户吗？", ((TextView) confirm.findViewById(R.id.tv_confirm_dialog_content)).getText().toString());
        confirm.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        assertLoggedOut(account, settings);
        // The logout opens MainActivity afresh, so the old main screen must close too.
        assertTrue(main.isFinishing());
    }

    /** The IM screen (Messages tab → 私信) open while the IM service has the account logged in. */
    private ActivityController<IMMsgActivity> imScreen(JsonObject account) {
        String name = "im" + account.get("PHONE").getAsString();
        // The IM user is named after the phone, so each test's account gets its own IM login.
        JMessageClient.register(name, "im-pass", null);
        JMessageClient.login(name, "im-pass", null);
        main.findViewById(R.id.tv_msg_im).performClick();
        return opened(main, IMMsgActivity.class);
    }

    @Test
    public void signedOutWhenLoggedInElsewhere() {
        JsonObject account = loggedInOn(R.id.rb_main_msg);
        ActivityController<IMMsgActivity> im = imScreen(account);
        // Simulates the IM service reporting a login on another device.
        JMessageClient.deliverLoginStateChange(LoginStateChangeEvent.Reason.user_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的账号在其他设备上登陆", ((TextView) dialog.findViewById(R.id.tv_logout_status_message)).getText().toString());
        // The IM session is already gone before the user answers the dialog.
        assertNull(JMessageClient.getMyInfo());
        dialog.findViewById(R.id.jmui_cancel_btn).performClick();
        assertLoggedOut(account, im.get());
        im.destroy();
    }

    @Test
    public void signedOutAtOnceWhenThePasswordChanges() {
        JsonObject account = loggedInOn(R.id.rb_main_msg);
        ActivityController<IMMsgActivity> im = imScreen(account);
        Dialog before = ShadowDialog.getLatestDialog();
        JMessageClient.deliverLoginStateChange(LoginStateChangeEvent.Reason.user_password_change);
        // A password change shows no new dialog: the latest dialog is still the one from before.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertLoggedOut(account, im.get());
        im.destroy();
    }
}
