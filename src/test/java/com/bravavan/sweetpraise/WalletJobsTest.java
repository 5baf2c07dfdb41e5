/*
 * Exercises the coin and cash screens against the Backend's Accounts and Wallet data: the coin
 * centre, transfers guarded by the pay password, signed coin details, and withdrawals with their
 * records and progress. payer sets up an account with the pay password 123456, and centre opens
 * the coin centre through the Mine tab as a user would. transferScreen keeps the centre's
 * start-for-result intent in request, so a test can hand the transfer's result back to the centre.
 * Results on screen are checked against balance, which reads the backend directly, so each test
 * sees both the screen and the stored state.
 */
package com.bravavan.sweetpraise;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.mine.CashActivity;
import com.bravavan.sweetpraise.mine.CashDetailsListActivity;
import com.bravavan.sweetpraise.mine.CashProgressActivity;
import com.bravavan.sweetpraise.mine.CoinCenterListActivity;
import com.bravavan.sweetpraise.mine.CoinDetailsListActivity;
import com.bravavan.sweetpraise.mine.CoinOutActivity;
import com.bravavan.sweetpraise.mine.PayPwdUpdateActivity;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.view.PasswordView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.Accounts;
import backend.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Coins and cash: the coin centre, transfers with the pay password, coin details, withdrawals and their progress. */
public class WalletJobsTest extends AppTest {

    /** A new account logged in on this device, with the pay password 123456 set through OP 1001 TYPE 5 and OP 2004. */
    private static JsonObject payer() {
        // The SMS code sent by OP 1001 TYPE 5 is read back from Accounts.SMS under "phone:5" and
        // used by OP 2004. setPWDSW("1") records on the device that a pay password exists; without
        // it the centre asks to set one, as transferRefusals shows.
        JsonObject account = signUp();
        String phone = account.get("PHONE").getAsString();
        call(uid(account), token(account), "OP", "1001", "PHONE", phone, "TYPE", "5");
        call(uid(account), token(account), "OP", "2004", "CODE", Accounts.SMS.get(phone + ":5"), "PASSWORD", "123456");
        useAccount(account);
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setPWDSW("1");
        return account;
    }

    private static String uid(JsonObject account) {
        return account.get("UID").getAsString();
    }

    private static String token(JsonObject account) {
        return account.get("TOKEN").getAsString();
    }

    private static String wallet(JsonObject account) {
        return account.get("WALLETADDR").getAsString();
    }

    /**
     * DATA.CURRENCY from OP 2011, read as a double so transfers can be checked with a tolerance.
     */
    private static double balance(JsonObject account) {
        return call(uid(account), token(account), "OP", "2011").getAsJsonObject("DATA").get("CURRENCY").getAsDouble();
    }

    /** The coin centre as a user opens it: Mine tab, 数据, 赞果. */
    private static CoinCenterListActivity centre() {
        // The agreement is marked as shown so its dialog stays away. The tabs are switched by
        // setChecked, which fires the radio group's change.
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowRight(true);
        MainActivity main = start(MainActivity.class, new Intent());
        ((RadioButton) main.findViewById(R.id.rb_main_mine)).setChecked(true);
        settle(100);
        ((RadioButton) main.findViewById(R.id.rb_mine_data)).setChecked(true);
        settle(100);
        main.findViewById(R.id.btn_mine_coin).performClick();
        CoinCenterListActivity centre = (CoinCenterListActivity) next(main);
        // The wait ends only once the balance field reads something other than "0", so accounts
        // opened here need a balance other than 0.
        waitFor(() -> !"0".equals(text(centre, R.id.tv_coin_center_left)));
        settle(200);
        return centre;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        texts(view, list);
        return list;
    }

    private static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view under root whose text is the given one. */
    private static boolean tap(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.hasOnClickListeners()) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tap(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The centre's request for the transfer screen. */
    private Intent request;

    /** Opens the transfer screen from the centre and fills it. */
    private CoinOutActivity transferScreen(CoinCenterListActivity centre, String account, String amount) {
        centre.findViewById(R.id.tv_coin_center_out).performClick();
        // peek leaves the intent in place, so next(centre) can still take it right after.
        request = shadowOf(centre).peekNextStartedActivityForResult().intent;
        CoinOutActivity out = (CoinOutActivity) next(centre);
        // The remaining balance being filled shows the screen has loaded before the fields are
        // typed.
        waitFor(() -> text(out, R.id.tv_coin_center_out_left).length() > 0);
        type(out, R.id.et_coin_out_account, account);
        type(out, R.id.et_coin_out_amount, amount);
        return out;
    }

    /** Taps 提交 and keys the pay password in on the dialog's pad; waits for the reply. */
    private static void pay(CoinOutActivity out, String password) {
        // tv_view_title_menu is the 提交 button, which opens the password dialog. Toasts are reset
        // first so the wait only sees this attempt's toast, and each digit must find a clickable
        // key on the pad.
        out.findViewById(R.id.tv_view_title_menu).performClick();
        ShadowToast.reset();
        for (char key : password.toCharArray()) {
            assertTrue(tap(out.selectPwdDialog.pwdView, String.valueOf(key)));
        }
        // The wait ends on either outcome: a refusal shows a toast, and a success closes the
        // dialog.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !out.selectPwdDialog.isShowing());
    }

    /** The rows of a list screen's list, waiting for at least one. */
    private static List<View> rows(ListView list) {
        // Waits until the adapter holds more than its header and footer items. Rows are built with
        // getView and a null convertView, so rows outside the screen are included too.
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        settle(100);
        List<View> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /**
     * Joins the amount and its type, giving "30消费" for a sent transfer and "30获得" for a received
     * one.
     */
    private static String coinRow(View row) {
        return ((TextView) row.findViewById(R.id.tv_adapter_coin_center_value)).getText().toString()
                + ((TextView) row.findViewById(R.id.tv_adapter_coin_center_type)).getText();
    }

    @Test
    public void coinCentreShowsBalanceAddressRecordsAndBanner() {
        JsonObject me = signUp();
        useAccount(me);
        // OP 2010, then OP 2029 with the ID from OP 2028's DATA.FRUIT, gives the account one
        // Wallet record. Its VALUE and INTEGRAL are what the row and its dialog must show.
        call(uid(me), token(me), "OP", "2010");
        String id = call(uid(me), token(me), "OP", "2028").getAsJsonObject("DATA").getAsJsonObject("FRUIT").get("ID").getAsString();
        call(uid(me), token(me), "OP", "2029", "ID", id);
        Map<String, Object> fruit = Wallet.RECORDS.get(uid(me)).get(0);

        CoinCenterListActivity centre = centre();
        assertEquals("赞果中心", text(centre, R.id.tv_view_title));
        // The centre shows the balance as String.valueOf of the double, so 100 reads "100.0".
        assertEquals(String.valueOf(balance(me)), text(centre, R.id.tv_coin_center_left));
        assertEquals(wallet(me), text(centre, R.id.tv_coin_center_address));
        List<View> rows = rows((ListView) centre.findViewById(R.id.xlv_coin_list));
        assertEquals(1, rows.size());
        View row = rows.get(0);
        assertEquals(fruit.get("VALUE") + "获得", coinRow(row));
        row.performClick();
        List<String> score = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(score.toString(), score.contains("实得赞果：" + fruit.get("VALUE")));
        assertTrue(score.toString(), score.contains("平台总赞花：" + fruit.get("INTEGRAL")));

        centre.findViewById(R.id.tv_coin_center_copy).performClick();
        assertEquals("已复制钱包地址到剪贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) centre.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the wallet address as the clipboard's first item and confirms with a toast.
        assertEquals(wallet(me), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(View.VISIBLE, centre.findViewById(R.id.layout_coin_reward).getVisibility());
        centre.findViewById(R.id.iv_coin_reward).performClick();
        String url = shadowOf(centre).getNextStartedActivity().getData().toString();
        // The reward banner opens a URL that ends with the user's UID and TOKEN as query
        // parameters.
        assertTrue(url, url.endsWith("?UID=" + uid(me) + "&TOKEN=" + token(me)));
    }

    @Test
    public void transferMovesCoinsAndBothSeeTheRecord() {
        JsonObject to = signUp();
        JsonObject me = payer();
        double mine = balance(me);
        double theirs = balance(to);
        CoinCenterListActivity centre = centre();
        CoinOutActivity out = transferScreen(centre, wallet(to), "30");
        assertEquals(String.valueOf(mine), text(out, R.id.tv_coin_center_out_left));
        pay(out, "123456");
        Dialog done = ShadowDialog.getLatestDialog();
        // The done dialog lists the receiving address and the amount, and closing it finishes the
        // transfer screen.
        assertTrue(texts(done.getWindow().getDecorView()).containsAll(Arrays.asList(wallet(to), "30")));
        done.findViewById(R.id.tv_view_done_submit).performClick();
        assertTrue(out.isFinishing());
        // Balances are doubles, so both sides are compared within 0.001.
        assertEquals(mine - 30, balance(me), 0.001);
        assertEquals(theirs + 30, balance(to), 0.001);

        // Passing the transfer's result code back with no data makes the centre reload, and the
        // wait ends when it shows the balance less 30.
        shadowOf(centre).receiveResult(request, shadowOf(out).getResultCode(), null);
        waitFor(() -> text(centre, R.id.tv_coin_center_left).equals(String.valueOf(mine - 30)));
        // The transfer screen is opened again with empty fields only to read its record list,
        // which holds the one sent transfer as 30消费.
        List<View> sent = rows((ListView) transferScreen(centre, "", "").findViewById(R.id.xlv_list));
        assertEquals(1, sent.size());
        assertEquals("30消费", coinRow(sent.get(0)));

        useAccount(to);
        // Logged in as the receiver, a transfer screen started directly shows the same transfer as
        // 30获得.
        List<View> got = rows((ListView) start(CoinOutActivity.class, new Intent()).findViewById(R.id.xlv_list));
        assertEquals(1, got.size());
        assertEquals("30获得", coinRow(got.get(0)));
    }

    @Test
    public void aSecondTransferOnTheSameScreenShowsItsOwnAccountAndAmount() {
        JsonObject to = signUp(), other = signUp();
        payer();
        CoinOutActivity out = transferScreen(centre(), wallet(to), "30");
        pay(out, "123456");
        // After cancelling the first done dialog, the same screen is filled again; the second done
        // dialog must show the new address and 20, not the first transfer's values.
        ShadowDialog.getLatestDialog().cancel();
        type(out, R.id.et_coin_out_account, wallet(other));
        type(out, R.id.et_coin_out_amount, "20");
        pay(out, "123456");
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(wallet(other), "20")));
    }

    @Test
    public void transferRefusals() {
        JsonObject stranger = signUp();
        // This account has no pay password, so the transfer button asks to set one, and OK opens
        // PayPwdUpdateActivity.
        useAccount(stranger);
        CoinCenterListActivity centre = centre();
        centre.findViewById(R.id.tv_coin_center_out).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("您还未设置支付密码，是否立即设置？"));
        ask.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        assertEquals(PayPwdUpdateActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());

        JsonObject me = payer();
        double mine = balance(me);
        CoinOutActivity out = transferScreen(centre(), "", "");
        // Missing address and missing amount are refused by toast before any password dialog is
        // built, so selectPwdDialog is still null.
        out.findViewById(R.id.tv_view_title_menu).performClick();
        assertEquals("请输入钱包地址", ShadowToast.getTextOfLatestToast());
        type(out, R.id.et_coin_out_account, wallet(stranger));
        out.findViewById(R.id.tv_view_title_menu).performClick();
        assertEquals("请输入转出数量", ShadowToast.getTextOfLatestToast());
        assertNull(out.selectPwdDialog);

        type(out, R.id.et_coin_out_amount, "5");
        // A wrong password is refused and the pad is cleared. Then an amount one above the balance
        // and an address with a "0" appended are refused in turn, with the dialog left open and
        // the balance unchanged.
        pay(out, "654321");
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", out.selectPwdDialog.pwdView.getStrPassword());
        type(out, R.id.et_coin_out_amount, String.valueOf(mine + 1));
        pay(out, "123456");
        assertEquals("赞果余额不足", ShadowToast.getTextOfLatestToast());
        type(out, R.id.et_coin_out_account, wallet(stranger) + "0");
        type(out, R.id.et_coin_out_amount, "5");
        pay(out, "123456");
        assertEquals("钱包地址不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(out.selectPwdDialog.isShowing());
        assertEquals(mine, balance(me), 0.001);
    }

    @Test
    public void detailsShowRecordsSigned() {
        JsonObject to = signUp();
        JsonObject me = payer();
        // The transfer of 12.5 is made directly with OP 2015; the receiver's details show +12.5
        // and 来自<sender's address>的转账 ("transfer from"), the sender's -12.5.
        call(uid(me), token(me), "OP", "2015", "ACCOUNT", wallet(to), "AMOUNT", "12.5", "PAYPSW", "123456");
        useAccount(to);
        CoinCenterListActivity centre = centre();
        centre.findViewById(R.id.tv_coin_center_mingxi).performClick();
        CoinDetailsListActivity details = (CoinDetailsListActivity) next(centre);
        assertEquals("明细", text(details, R.id.tv_view_title));
        List<View> got = rows((ListView) details.findViewById(R.id.xlv_list));
        assertEquals(1, got.size());
        assertEquals("+12.5", ((TextView) got.get(0).findViewById(R.id.tv_adapter_coin_details_coin)).getText().toString());
        assertEquals("来自" + wallet(me) + "的转账", ((TextView) got.get(0).findViewById(R.id.tv_adapter_coin_details_title)).getText().toString());

        useAccount(me);
        List<View> sent = rows((ListView) start(CoinDetailsListActivity.class, new Intent()).findViewById(R.id.xlv_list));
        assertEquals("-12.5", ((TextView) sent.get(0).findViewById(R.id.tv_adapter_coin_details_coin)).getText().toString());
    }

    @Test
    public void withdrawalTakesCoinsAndStartsProcessing() {
        JsonObject me = payer();
        double mine = balance(me);
        CoinCenterListActivity centre = centre();
        centre.findViewById(R.id.btn_coin_center_cash).performClick();
        CashActivity cash = (CashActivity) next(centre);
        type(cash, R.id.et_cash_amount, "20");
        type(cash, R.id.et_cash_wechat, "wx_coin");
        type(cash, R.id.et_cash_name, "张三");
        type(cash, R.id.et_cash_card, "110101199001011234");
        cash.findViewById(R.id.btn_cash_submit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Submitting asks for confirmation with the amount and WeChat id; confirming finishes the
        // screen with RESULT_OK and takes 20 from the balance.
        assertTrue(texts(confirm.getWindow().getDecorView()).containsAll(Arrays.asList("提现确认", "是否确认提现20元至微信号：wx_coin？")));
        confirm.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        waitFor(cash::isFinishing);
        assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(cash).getResultCode());
        assertEquals(mine - 20, balance(me), 0.001);
        // The first OP 5040 record is the new withdrawal, with AMOUNT 20 and STATE 0.
        JsonObject record = call(uid(me), token(me), "OP", "5040", "PAGE", "1").getAsJsonObject("DATA").getAsJsonArray("LIST").get(0).getAsJsonObject();
        assertEquals("20", record.get("AMOUNT").getAsString());
        assertEquals(0, record.get("STATE").getAsInt());

        // A fresh cash screen fills the WeChat id, name and ID card number with the values of the
        // last withdrawal.
        CashActivity again = start(CashActivity.class, new Intent());
        assertEquals("wx_coin张三110101199001011234", text(again, R.id.et_cash_wechat) + text(again, R.id.et_cash_name) + text(again, R.id.et_cash_card));
    }

    @Test
    public void withdrawalRefusals() {
        JsonObject me = signUp();
        useAccount(me);
        double mine = balance(me);
        CashActivity cash = start(CashActivity.class, new Intent());
        // Each submit reports the first empty field, and the loop fills that field before the next
        // submit. The amount is one above the balance, so once every field is filled the backend
        // refuses it with 赞果余额不足 ("not enough coins").
        String[][] steps = {{"et_cash_amount", "请输入提现金额"}, {"et_cash_wechat", "请输入微信账号"},
                {"et_cash_name", "请输入真实姓名"}, {"et_cash_card", "请输入身份证号码"}};
        for (String[] step : steps) {
            cash.findViewById(R.id.btn_cash_submit).performClick();
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            // getIdentifier turns the field's id name from the table into its resource id.
            type(cash, cash.getResources().getIdentifier(step[0], "id", cash.getPackageName()), step[0].equals("et_cash_amount") ? String.valueOf(mine + 1) : "x1");
        }
        cash.findViewById(R.id.btn_cash_submit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        waitFor(() -> "赞果余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cash.isFinishing());
        assertEquals(mine, balance(me), 0.001);
    }

    @Test
    public void withdrawalRecordsAndProgress() {
        JsonObject me = signUp();
        useAccount(me);
        // OP 5039 files a withdrawal of 8 directly, so the records screen has a row without going
        // through the form.
        call(uid(me), token(me), "OP", "5039", "AMOUNT", "8", "WECHATID", "wx_p", "NAME", "李四", "IDCARD", "x1");
        CashActivity cash = start(CashActivity.class, new Intent());
        cash.findViewById(R.id.tv_view_title_menu).performClick();
        CashDetailsListActivity records = (CashDetailsListActivity) next(cash);
        assertEquals("提现记录", text(records, R.id.tv_view_title));
        waitFor(() -> screen(records).contains("提现金额：8"));
        ListView list = null;
        // The records screen has two lists; the one that is shown holds the rows.
        for (int id : new int[]{R.id.xlv_list, R.id.lv_list_data}) {
            if (records.findViewById(id).isShown()) {
                list = records.findViewById(id);
            }
        }
        assertNotNull(list);
        View row = rows(list).get(0);
        assertEquals("0", ((TextView) row.findViewById(R.id.tv_cash_details_status)).getText().toString());
        // The click uses the position after the list's headers, which is where the first row sits.
        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        CashProgressActivity progress = (CashProgressActivity) next(records);
        waitFor(() -> text(progress, R.id.tv_cash_progress_amount).equals("\uffe58"));
        assertEquals("处理中", text(progress, R.id.tv_cash_progress_status));
        assertEquals("8元提现申请已提交", text(progress, R.id.tv_cash_progress_amount2));
        assertEquals("wx_p", text(progress, R.id.tv_cash_progress_num));
        assertEquals(View.GONE, progress.findViewById(R.id.layout_cash_progress_done).getVisibility());

        // Finds this user's withdrawal in Wallet.CASH by UID and marks it paid with a STATE of 1
        // and a send time. A progress screen started with the same intent then reads 提现成功
        // ("withdrawal done") and shows the done section with that time.
        Map<String, Object> paid = null;
        for (Map<String, Object> one : Wallet.CASH.values()) {
            if (one.get("UID").equals(uid(me))) {
                paid = one;
            }
        }
        paid.put("STATE", 1);
        paid.put("SENDDATE", "2024-05-01 10:00:00");
        CashProgressActivity done = start(CashProgressActivity.class, progress.getIntent());
        waitFor(() -> text(done, R.id.tv_cash_progress_status).equals("提现成功"));
        assertEquals(View.VISIBLE, done.findViewById(R.id.layout_cash_progress_done).getVisibility());
        assertEquals("2024-05-01 10:00:00", text(done, R.id.tv_cash_progress_time3));
    }
}
