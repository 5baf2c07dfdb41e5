/*
 * Robolectric tests that drive the settings area of the app, as a signed-up user, through its
 * screens and check the results against the backend classes and its API. mineTab signs up a fresh
 * account, puts it in use, builds MainActivity and opens the Mine tab. Most other helpers start
 * from that tab: settings opens the settings page, open follows any row to the next activity, and
 * clickFor presses a view and checks the toast that follows. Verification codes are read straight
 * from the backend's Accounts.SMS and Accounts.CAPTCHA maps, and results are checked again through
 * call. The fields account and main are set by mineTab, so every test must call it, directly or
 * through settings, before it reads them.
 */
package com.bravavan.sweetpraise;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.mine.AccountSafeActivity;
import com.bravavan.sweetpraise.mine.MineFragment;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.socialize.ShareAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import backend.Accounts;
import backend.Mine;
import backend.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and its pages, cache and update check, passwords, phone, WeChat/QQ binding, identity checks, VIP, sharing. */
public class SettingsJobsTest extends AppTest {

    /**
     * The account made by the last mineTab call. Tests read its PHONE, UID, TOKEN and INVITECODE
     * to build expected values and backend calls.
     */
    private JsonObject account;
    /**
     * The controller for the MainActivity built by mineTab. Tests cycle it with pause().resume()
     * and wait for the Mine tab to show new badges or logos.
     */
    private ActivityController<MainActivity> main;

    /** A new logged-in account, on the Mine tab of the main screen; returns the tab's view. */
    private View mineTab() {
        account = signUp();
        useAccount(account);
        // The preference is stored before MainActivity is built, so it is already in place while
        // the activity is set up.
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowRight(true);
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main.get().findViewById(R.id.rb_main_mine).performClick();
        // MineFragment.instance is static and may still point at a fragment from an earlier
        // activity, so the wait also requires that its activity is this test's MainActivity.
        waitFor(() -> MineFragment.instance != null && MineFragment.instance.getActivity() == main.get());
        View view = MineFragment.instance.getView();
        TextView name = view.findViewById(R.id.tv_mine_name);
        // A non-empty name shows that the Mine tab has filled in the account's profile. Callers
        // can then read tab text, such as the name used in the share title test.
        waitFor(() -> name.getText().length() > 0);
        return view;
    }

    private Activity settings() {
        View mine = mineTab();
        // The title menu on the Mine tab leads to the settings page. next then returns the
        // activity that main started.
        mine.findViewById(R.id.tv_view_title_menu).performClick();
        return next(main.get());
    }

    private static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        // next is given the activity that was clicked, so it returns whatever that activity
        // started. Clicking a row on settings yields the page behind that row.
        return next(from);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickFor(Activity activity, int id, String toast) {
        clickFor(activity.getWindow().getDecorView(), id, toast);
    }

    private static void clickFor(View root, int id, String toast) {
        // The toast shadow is reset first so an earlier toast with the same text cannot satisfy
        // the wait.
        ShadowToast.reset();
        root.findViewById(id).performClick();
        try {
            // If the wait fails, its AssertionError is caught and assertEquals is run instead. The
            // failure then reports the expected toast beside the one actually shown.
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    /** The get-code button counts down a minute before it may be pressed again. */
    private static void waitAMinute(Activity activity, int id) {
        // The button must be disabled right after a code was sent. This confirms the countdown is
        // running before time is advanced.
        assertFalse(activity.findViewById(id).isEnabled());
        // The main looper is moved on 61 seconds, one more than the full minute, so the countdown
        // has finished and the button label is back to its idle text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", text(activity, id));
    }

    private static JsonObject login(String phone, String password) {
        try {
            // The code request runs before the login call. Its TYPE=1 matches the ":1" suffix of
            // the CAPTCHA key read in the next statement, and the stream is closed at once because
            // only the request's side effect is needed.
            new URL("http://127.0.0.1:8080/qz_api/app/api/code?TYPE=1&PHONE=" + phone).openStream().close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Calls the API with no UID or token, passing the phone, password and that image code.
        // Callers compare the returned CODE or MSG, so a failed login is returned to the caller
        // rather than thrown.
        return call(null, null, "OP", "2002", "LOGINSTYLE", "1", "PHONE", phone, "PASSWORD", password,
                "IMGCODE", Accounts.CAPTCHA.get(phone + ":1"));
    }

    /** Shares through the title icon or button to WeChat friends; returns the page shared. */
    private static String share(Activity activity, int id) {
        // The list size before the share is the index the new entry will take. The URL is read
        // from SHARED.get(shared) rather than from the last element.
        int shared = ShareAction.SHARED.size();
        activity.findViewById(id).performClick();
        // Item 0 of the latest alert dialog's list is clicked. This is the share target the
        // helper's comment names.
        shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals(shared + 1, ShareAction.SHARED.size());
        assertEquals("3", Const.shareType);
        return ShareAction.SHARED.get(shared).getMedia().getUrl();
    }

    @Test
    public void settingsOpenFromTheMineTabWithTheirPages() {
        Activity settings = settings();
        assertEquals("设置中心", text(settings, R.id.tv_view_title));
        assertEquals("v1.0", text(settings, R.id.tv_set_center_version));
        // The three arrays line up by index. Row i must open a page titled titles[i] that loads
        // the raw resource pages[i].html.
        int[] rows = {R.id.tv_set_center_about, R.id.tv_set_center_rule, R.id.tv_set_center_private};
        String[] titles = {"关于我们", "用户协议", "隐私政策"};
        String[] pages = {"about", "agreement", "privacy"};
        for (int i = 0; i < 3; i++) {
            Activity web = open(settings, rows[i]);
            assertEquals(titles[i], text(web, R.id.tv_view_title));
            assertEquals("file:///android_res/raw/" + pages[i] + ".html",
                    shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());
        }
        assertTrue(open(settings, R.id.tv_set_center_account_safe) instanceof AccountSafeActivity);
    }

    @Test
    public void cacheIsClearedAndUpdatesAreCheckedByHand() {
        Activity settings = settings();
        settings.findViewById(R.id.tv_set_center_clear).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Clearing the cache first shows a confirm dialog. The test presses OK and checks that the
        // dialog has closed.
        assertEquals("确定要清除缓存吗？", ((TextView) confirm.findViewById(R.id.tv_confirm_dialog_content)).getText().toString());
        confirm.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        assertFalse(confirm.isShowing());

        // the seed's version 1.1.0 is newer than the app's 1.0
        waitFor(() -> text(settings, R.id.tv_set_center_tip).contains("有新版本"));
        settings.findViewById(R.id.layout_set_center_version).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Seed.object("version").get("content").getAsString(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The seed's version record is changed in place to match the app's 1.0, so the manual
        // check should report the app as current.
        JsonObject version = Seed.object("version");
        String newest = version.get("VERSION").getAsString();
        version.addProperty("VERSION", "1.0");
        try {
            // Reset so that the alert dialog shown earlier by this test is not found by the null
            // check below.
            ShadowAlertDialog.reset();
            clickFor(settings, R.id.layout_set_center_version, "当前为最新版本");
            settle(300);
            // After settling, no new alert dialog exists, so an equal version gives only the
            // toast.
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // The newest version is put back in finally, even if an assertion fails, so the shared
            // seed keeps its original VERSION for other tests.
            version.addProperty("VERSION", newest);
        }
    }

    @Test
    public void loginPasswordChangeSignsOutAndTheNewPasswordLogsIn() {
        Activity safe = open(settings(), R.id.tv_set_center_account_safe);
        Activity update = open(safe, R.id.tv_account_safe_login);
        String phone = account.get("PHONE").getAsString();
        assertEquals("修改登录密码", text(update, R.id.tv_view_title));
        // The tip masks digits 4 to 7 of the phone. For 13812345678 the expected text ends in
        // 138****5678.
        assertEquals("验证码将发送至" + phone.substring(0, 3) + "****" + phone.substring(7), text(update, R.id.tv_pwd_update_tip));
        clickFor(update, R.id.btn_pwd_update_submit, "请输入手机验证码");
        clickFor(update, R.id.btn_pwd_update_code, "验证码已发送");
        assertTrue(text(update, R.id.tv_pwd_update_tip).startsWith("已发送验证码至"));
        // The ":3" key suffix selects the code sent by this page's get-code button. The same
        // suffix is used for the code login in the phone test.
        type(update, R.id.et_pwd_update_code, Accounts.SMS.get(phone + ":3"));
        clickFor(update, R.id.btn_pwd_update_submit, "请输入密码");
        // The wrong code is chosen to differ from the real one. If the real code is 000000 then
        // 111111 is typed, otherwise 000000, so the wrong-code toast is certain.
        type(update, R.id.et_pwd_update_code, "000000".equals(Accounts.SMS.get(phone + ":3")) ? "111111" : "000000");
        type(update, R.id.et_pwd_update_pwd, "newpass88");
        clickFor(update, R.id.btn_pwd_update_submit, "验证码错误或已失效");
        // A failed submit must leave the user signed in, with the stored user id unchanged.
        assertEquals(account.get("UID").getAsString(), MyPreferences.getInstance(update).getUserId());

        // A second code can only be requested after the countdown from the first request has run
        // out.
        waitAMinute(update, R.id.btn_pwd_update_code);
        clickFor(update, R.id.btn_pwd_update_code, "验证码已发送");
        type(update, R.id.et_pwd_update_code, Accounts.SMS.get(phone + ":3"));
        clickFor(update, R.id.btn_pwd_update_submit, "密码修改成功");
        // A successful change clears the stored user id. The page then starts MainActivity, which
        // the next line checks.
        waitFor(() -> MyPreferences.getInstance(update).getUserId().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        // The old UID and token now get CODE -2 from the API.
        assertEquals("-2", call(account.get("UID").getAsString(), account.get("TOKEN").getAsString(), "OP", "2005").get("CODE").getAsString());
        // After the change, the password 123456 is rejected with the phone-or-password error, and
        // the new password logs in with CODE 200.
        assertEquals("手机号或密码错误", login(phone, "123456").get("MSG").getAsString());
        assertEquals("200", login(phone, "newpass88").get("CODE").getAsString());
    }

    @Test
    public void payPasswordIsSetThenChanged() {
        Activity safe = open(settings(), R.id.tv_set_center_account_safe);
        String phone = account.get("PHONE").getAsString();
        Activity pay = open(safe, R.id.tv_account_safe_pay);
        assertEquals("设置支付密码", text(pay, R.id.tv_view_title));
        clickFor(pay, R.id.btn_pwd_update_code, "验证码已发送");
        // The pay-password page reads the code stored under the ":5" suffix.
        type(pay, R.id.et_pwd_update_code, Accounts.SMS.get(phone + ":5"));
        type(pay, R.id.et_pwd_update_pwd, "12ab56");
        // Letters in the password are rejected even with a valid code. The page must be re-armed
        // after the countdown before the next try.
        clickFor(pay, R.id.btn_pwd_update_submit, "支付密码须为6位数字");
        waitAMinute(pay, R.id.btn_pwd_update_code);
        clickFor(pay, R.id.btn_pwd_update_code, "验证码已发送");
        type(pay, R.id.et_pwd_update_code, Accounts.SMS.get(phone + ":5"));
        type(pay, R.id.et_pwd_update_pwd, "12345678");
        // Typing eight digits leaves only the first six in the field, so the field holds 123456
        // when it is submitted.
        assertEquals("123456", text(pay, R.id.et_pwd_update_pwd));
        clickFor(pay, R.id.btn_pwd_update_submit, "支付密码设置成功");
        // A successful set closes the page.
        assertTrue(pay.isFinishing());

        // Opening the same row again shows the change title and hint instead of the set ones.
        Activity again = open(safe, R.id.tv_account_safe_pay);
        assertEquals("修改支付密码", text(again, R.id.tv_view_title));
        assertEquals("请重新设置支付密码(6位数字)", ((TextView) again.findViewById(R.id.et_pwd_update_pwd)).getHint().toString());
    }

    @Test
    public void boundPhoneIsChangedAndTheNewPhoneLogsIn() {
        Activity safe = open(settings(), R.id.tv_set_center_account_safe);
        // The phone row must show the current phone before the change page is opened. The row is
        // checked again after the change.
        waitFor(() -> text(safe, R.id.tv_account_safe_phone).equals(account.get("PHONE").getAsString()));
        Activity change = open(safe, R.id.layout_account_safe_phone);
        assertEquals("修改绑定手机", text(change, R.id.tv_view_title));
        clickFor(change, R.id.btn_bind_phone_code, "请输入手机号码");
        // The phone of a second newly signed-up account is already registered, so asking for a
        // code for it is refused.
        type(change, R.id.et_bind_phone_phone, signUp().get("PHONE").getAsString());
        clickFor(change, R.id.btn_bind_phone_code, "该手机号已注册");

        // The new phone keeps the account's digits after the first three and swaps in 137. For
        // 13812345678 this gives 13712345678.
        String phone = "137" + account.get("PHONE").getAsString().substring(3);
        type(change, R.id.et_bind_phone_phone, phone);
        clickFor(change, R.id.btn_bind_phone_submit, "请输入验证码");
        clickFor(change, R.id.btn_bind_phone_code, "验证码已发送");
        assertFalse(change.findViewById(R.id.btn_bind_phone_code).isEnabled());
        // Codes for binding a new phone are stored under the ":7" suffix, keyed by the new number.
        type(change, R.id.et_bind_phone_code, Accounts.SMS.get(phone + ":7"));
        clickFor(change, R.id.btn_bind_phone_submit, "手机号修改成功");
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals(phone, MyPreferences.getInstance(change).getPhone());
        // The result of the change page is fed back to the account-safety page through the intent
        // it started for result. The page then shows the new phone.
        shadowOf(safe).receiveResult(shadowOf(safe).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> text(safe, R.id.tv_account_safe_phone).equals(phone));

        // A fresh ":3" code is requested for the new phone, and a code login with it must return
        // this account's UID. The old phone with 123456 is then rejected.
        call(null, null, "OP", "1001", "PHONE", phone, "TYPE", "3");
        JsonObject login = call(null, null, "OP", "2002", "LOGINSTYLE", "2", "PHONE", phone, "CODE", Accounts.SMS.get(phone + ":3"));
        assertEquals(account.get("UID").getAsString(), login.getAsJsonObject("DATA").get("UID").getAsString());
        assertEquals("手机号或密码错误", login(account.get("PHONE").getAsString(), "123456").get("MSG").getAsString());
    }

    @Test
    public void wechatAndQqAreBoundThenLogIn() {
        Activity settings = settings();
        settings.findViewById(R.id.tv_set_center_account_safe).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Built through its own controller rather than with open, so that newIntent can later
        // deliver the intent WXEntryActivity starts.
        ActivityController<AccountSafeActivity> controller = Robolectric.buildActivity(AccountSafeActivity.class, intent).setup();
        AccountSafeActivity safe = controller.get();
        waitFor(() -> text(safe, R.id.tv_account_safe_phone).length() > 0);
        assertTrue(safe.findViewById(R.id.layout_account_safe_wechat).isEnabled());

        // WeChat: the app asks WeChat for a code, WeChat answers through WXEntryActivity
        safe.findViewById(R.id.layout_account_safe_wechat).performClick();
        assertEquals("account", Const.flag);
        // The backend issues an authorization code for a nickname. The code goes into a
        // SendAuth.Resp that is handed to WXEntryActivity.onResp, in the way WeChat's SDK would
        // answer.
        String code = Accounts.wechatAuthorize("微信昵称");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        WXEntryActivity entry = start(WXEntryActivity.class, new Intent());
        entry.onResp(resp);
        // The toast is reset just before the forwarded intent arrives, so the toast checked below
        // is the one from binding.
        ShadowToast.reset();
        // The intent that WXEntryActivity started is delivered as a new intent to the existing
        // account-safety page.
        controller.newIntent(shadowOf(entry).getNextStartedActivity());
        waitFor(() -> "已绑定".equals(text(safe, R.id.tv_account_safe_wechat)));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // Once bound, the WeChat row is disabled and cannot be pressed again.
        assertFalse(safe.findViewById(R.id.layout_account_safe_wechat).isEnabled());
        // The backend's WECHAT map, keyed by the issued code, gives the openid. Logging in with
        // that openid must return this account's UID.
        String openid = Accounts.WECHAT.get(code).get("openid");
        JsonObject wx = call(null, null, "OP", "2002", "LOGINSTYLE", "3", "OPENID", openid);
        assertEquals(account.get("UID").getAsString(), wx.getAsJsonObject("DATA").get("UID").getAsString());

        // QQ: a second account may not take the same QQ (the WeChat login made this account a new token)
        JsonObject first = wx.getAsJsonObject("DATA");
        JsonObject second = signUp();
        useAccount(second);
        AccountSafeActivity other = start(AccountSafeActivity.class, new Intent());
        // QQ binding ends with a success toast and the bound label, with no external answer
        // supplied by the test.
        clickFor(other, R.id.layout_account_safe_qq, "绑定成功");
        waitFor(() -> "已绑定".equals(text(other, R.id.tv_account_safe_qq)));
        // The bound QQ openid is read from the second account's API data, then used for a login
        // that must return the second account's UID.
        String qq = call(second.get("UID").getAsString(), second.get("TOKEN").getAsString(), "OP", "2005")
                .getAsJsonObject("DATA").get("QQOPENID").getAsString();
        JsonObject qqLogin = call(null, null, "OP", "2002", "LOGINSTYLE", "4", "OPENID", qq);
        assertEquals(second.get("UID").getAsString(), qqLogin.getAsJsonObject("DATA").get("UID").getAsString());
        // The first account is put back in use with the data from its WeChat login. Pressing QQ on
        // its still-open page must then give the bound-to-another-account toast.
        useAccount(first);
        clickFor(safe, R.id.layout_account_safe_qq, "该QQ已绑定其他账号");
    }

    /** Picks a picture for the image view through the picture dialog and the picker, and waits for its upload. */
    private static void pick(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The picture dialog's album option must ask for content with ACTION_GET_CONTENT, which
        // the next lines check.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_picture_album).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // The uri is made from the view id, so two picks on one page register different streams.
        Uri uri = Uri.parse("content://pictures.example/" + id);
        // A short four-byte stream is registered for the uri, so the page can open the picked
        // content through its content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        ImageView view = activity.findViewById(id);
        // The wait ends when the image view's background has become a ColorDrawable.
        waitFor(() -> view.getBackground() instanceof android.graphics.drawable.ColorDrawable);
    }

    private static int badge(View mine) {
        // Returns the drawable resource id the badge image was created from, so tests compare it
        // with R.drawable ids such as authen_gray.
        return shadowOf(((ImageView) mine.findViewById(R.id.iv_mine_authen_logo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void personalAuthenticationIsSubmittedReviewedAndShown() throws Exception {
        Activity settings = settings();
        View mine = MineFragment.instance.getView();
        assertEquals(R.drawable.authen_gray, badge(mine));
        Activity people = open(settings, R.id.ll_set_center_account_authen_people);
        assertEquals("用户认证", text(people, R.id.tv_view_title));
        // Each missing item gives its own toast, in this order: front photo, back photo, name, ID
        // number. Each is filled in only after its toast has been checked.
        clickFor(people, R.id.tv_authen_people_ok, "请上传身份证正面照片");
        pick(people, R.id.iv_authen_people_zheng);
        clickFor(people, R.id.tv_authen_people_ok, "请上传身份证反面照片");
        pick(people, R.id.iv_authen_people_fan);
        clickFor(people, R.id.tv_authen_people_ok, "请输入姓名");
        type(people, R.id.ed_authen_people_name, "张三");
        clickFor(people, R.id.tv_authen_people_ok, "请输入身份证号码");
        type(people, R.id.ed_authen_people_code, "110101199001011234");
        clickFor(people, R.id.tv_authen_people_ok, "认证信息正在审核中");
        // While the request is under review the submit button is hidden.
        assertEquals(View.GONE, people.findViewById(R.id.tv_authen_people_ok).getVisibility());
        // The backend's IDENTITIES record for the UID holds both uploaded photos as paths under
        // /files/.
        Map<String, Object> identity = Mine.IDENTITIES.get(account.get("UID").getAsString());
        assertTrue(((String) identity.get("PHOTO")).contains("/files/"));
        assertTrue(((String) identity.get("PHOTO2")).contains("/files/"));

        // Once a personal request exists, the company page closes itself and points the user to
        // the personal page.
        Activity company = open(settings, R.id.ll_set_center_account_authen_company);
        waitFor(() -> company.isFinishing());
        assertEquals("已提交过个人认证，请到个人认证中查看！", ShadowToast.getTextOfLatestToast());

        // A refused review makes the personal page show the failure toast and the submit button
        // again, so the user can resubmit.
        Mine.review(Accounts.USERS.get(account.get("UID").getAsString()), false);
        Activity refused = open(settings, R.id.ll_set_center_account_authen_people);
        waitFor(() -> "认证失败，请重新填写验证信息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, refused.findViewById(R.id.tv_authen_people_ok).getVisibility());

        // After approval, the page shows the stored name. Cycling main then turns the Mine badge
        // from authen_gray to authen_yellow.
        Mine.review(Accounts.USERS.get(account.get("UID").getAsString()), true);
        Activity passed = open(settings, R.id.ll_set_center_account_authen_people);
        waitFor(() -> "审核已通过".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("张三", text(passed, R.id.ed_authen_people_name));
        main.pause().resume();
        waitFor(() -> badge(mine) == R.drawable.authen_yellow);
    }

    @Test
    public void companyAuthenticationIsSubmittedReviewedAndShown() throws Exception {
        Activity settings = settings();
        Activity company = open(settings, R.id.ll_set_center_account_authen_company);
        clickFor(company, R.id.tv_authen_company_ok, "请上传营业执照");
        pick(company, R.id.iv_authen_company_photo_1);
        clickFor(company, R.id.tv_authen_company_ok, "请输入认证名称");
        type(company, R.id.et_authen_company_name, "甜赞科技");
        clickFor(company, R.id.tv_authen_company_ok, "请输入组织机构代码");
        type(company, R.id.et_authen_company_code, "91440300MA5XXXXX");
        clickFor(company, R.id.tv_authen_company_ok, "认证信息正在审核中");
        // The company request is stored with TYPE "2".
        assertEquals("2", Mine.IDENTITIES.get(account.get("UID").getAsString()).get("TYPE"));

        // The personal page now closes itself with the company-request toast, the mirror of the
        // personal test.
        Activity people = open(settings, R.id.ll_set_center_account_authen_people);
        waitFor(() -> people.isFinishing());
        assertEquals("已提交过企业认证，请到企业认证中查看！", ShadowToast.getTextOfLatestToast());
        Mine.review(Accounts.USERS.get(account.get("UID").getAsString()), true);
        open(settings, R.id.ll_set_center_account_authen_company);
        waitFor(() -> "审核已通过".equals(ShadowToast.getTextOfLatestToast()));
        main.pause().resume();
        // An approved company request shows the authen_blue badge after main is cycled.
        waitFor(() -> badge(MineFragment.instance.getView()) == R.drawable.authen_blue);
    }

    @Test
    public void vipTierIsBoughtWithCoinsFromTheWallet() {
        View mine = mineTab();
        // The data tab of the Mine view holds the VIP and circle buttons. It is given time to
        // settle before the button is pressed.
        mine.findViewById(R.id.rb_mine_data).performClick();
        settle(300);
        Activity vip = open(main.get(), R.id.btn_mine_vip);
        // The second tier is priced at 100. Its name is checked once the price has loaded.
        waitFor(() -> text(vip, R.id.tv_vip_new_price2).equals("100赞果"));
        assertEquals("黄金会员", text(vip, R.id.tv_vip_new_name2));

        vip.findViewById(R.id.layout_vip_new_three).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog for the third layout shows the equity of index 2 of the seed's vipTiers
        // array, with the layouts numbered from one.
        assertEquals(Seed.array("vipTiers").get(2).getAsJsonObject().get("EQUITY").getAsString(),
                ((TextView) dialog.findViewById(R.id.tv_select_vip_new_content)).getText().toString());
        // The third tier cannot be paid from the new account's wallet.
        clickFor(dialog.getWindow().getDecorView(), R.id.tv_select_vip_new_ok, "赞果余额不足");

        vip.findViewById(R.id.layout_vip_new_two).performClick();
        // The second tier is bought successfully. Choosing the first tier afterwards is refused
        // because the gold tier is already owned.
        clickFor(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_select_vip_new_ok, "领取成功");
        vip.findViewById(R.id.layout_vip_new_one).performClick();
        clickFor(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_select_vip_new_ok, "您已拥有黄金会员");

        JsonObject coins = call(account.get("UID").getAsString(), account.get("TOKEN").getAsString(), "OP", "2011");
        // After the one successful purchase the wallet's CURRENCY reads zero, within 0.001.
        assertEquals(0, coins.getAsJsonObject("DATA").get("CURRENCY").getAsDouble(), 0.001);
        main.pause().resume();
        // The gold tier shows as the name_logo_huangjin logo once main is cycled.
        waitFor(() -> shadowOf(((ImageView) mine.findViewById(R.id.iv_mine_logo)).getDrawable()).getCreatedFromResId() == R.drawable.name_logo_huangjin);
    }


    @Test
    public void appAndInvitationAreSharedFromTheMineTab() throws Exception {
        View mine = mineTab();
        TextView invite = mine.findViewById(R.id.tv_mine_invite);
        invite.performClick();
        Activity share = next(main.get());
        assertEquals("分享", text(share, R.id.tv_view_title));
        // The share page shows the account's invite code and a non-null app image.
        waitFor(() -> text(share, R.id.tv_share_code).equals(account.get("INVITECODE").getAsString()));
        assertNotNull(((ImageView) share.findViewById(R.id.iv_share_app)).getDrawable());

        // Before installWechat the share attempt only gives the install-WeChat toast.
        clickFor(share, R.id.tv_view_title_menu, "请先安装微信客户端");
        installWechat();
        String url = share(share, R.id.tv_view_title_menu);
        // The shared URL carries the account's UID.
        assertEquals("http://service.demo-host.example:8080/qz_api/app/api/share/appInfo?UID=" + account.get("UID").getAsString(), url);
        // The \A delimiter makes Scanner return the whole page as one token. The page must contain
        // the invite code.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains(account.get("INVITECODE").getAsString()));
    }

    @Test
    public void shareSheetAndCopyInSettingsAndCircle() throws Exception {
        installWechat();
        Activity settings = settings();
        String uid = account.get("UID").getAsString();
        // The settings share row shares the same appInfo page. Its title must contain the name
        // shown on the Mine tab.
        assertTrue(share(settings, R.id.tv_set_center_share).endsWith("share/appInfo?UID=" + uid));
        String name = ((TextView) MineFragment.instance.getView().findViewById(R.id.tv_mine_name)).getText().toString();
        assertTrue(ShareAction.SHARED.get(ShareAction.SHARED.size() - 1).getMedia().getTitle().contains("App内搜“" + name + "”"));

        MineFragment.instance.getView().findViewById(R.id.rb_mine_data).performClick();
        settle(300);
        Activity circle = open(main.get(), R.id.btn_mine_circle);
        // The circle page shares the same page, shows the invite code, and copies it to the
        // clipboard.
        assertTrue(share(circle, R.id.btn_circle_share).endsWith("share/appInfo?UID=" + uid));
        waitFor(() -> text(circle, R.id.tv_circle_invite).equals("邀请码：" + account.get("INVITECODE").getAsString()));
        clickFor(circle, R.id.btn_circle_copy, "已复制邀请码到剪贴板");
        ClipboardManager clipboard = (ClipboardManager) circle.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(account.get("INVITECODE").getAsString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
