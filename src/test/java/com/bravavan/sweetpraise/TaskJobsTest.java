/*
 * Drives the task centre, daily sign-in, the new-user quiz and praise-tree composing through their
 * screens and checks the results against direct backend calls made with call. mineTab signs up and
 * logs in a new account and shows the Mine tab. taskCentre builds on it, opening the centre
 * through its button and keeping the ActivityController, so tests can resume it to reload or
 * recreate it. row polls the shown tab's list until a task titled as asked shows the wanted
 * status, and flowers reads the account's balance from the backend to check each reward. Tests add
 * their own tasks and tree cards to the Seed arrays; the added tasks are removed in finally.
 */
package com.bravavan.sweetpraise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.activity.ScanActivity;
import com.bravavan.sweetpraise.activity.WebActivity;
import com.bravavan.sweetpraise.mine.AnswerActivity;
import com.bravavan.sweetpraise.mine.SignActivity;
import com.bravavan.sweetpraise.mine.TaskListActivity;
import com.bravavan.sweetpraise.mine.TreeComposeActivity;
import com.bravavan.sweetpraise.mine.UpdateNameActivity;
import com.bravavan.sweetpraise.response.TaskListResponse;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.view.SelectTreeDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import backend.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 50-53: the task centre, daily sign-in, the new-user quiz and composing a praise tree. */
@Config(qualifiers = "h800dp")
public class TaskJobsTest extends AppTest {

    /**
     * Set by mineTab and read by flowers and by the direct calls, so a test must go through
     * mineTab or taskCentre before either.
     */
    private JsonObject account;
    private MainActivity main;
    /**
     * The intent main started for the centre; it is kept so the centre's result can be handed back
     * to main.
     */
    private Intent taskIntent;

    /** A new user, logged in, on the Mine tab of the main screen. */
    private MainActivity mineTab() {
        account = signUp();
        useAccount(account);
        // Marking the agreement as shown keeps its dialog from opening over the main screen on
        // start.
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowRight(true);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.rb_main_mine).performClick();
        settle(200);
        return main;
    }

    /** Mine → 数据 → 任务: the task centre, kept with its controller so that it can be resumed. */
    private ActivityController<TaskListActivity> taskCentre() {
        main = mineTab();
        main.findViewById(R.id.rb_mine_data).performClick();
        settle(200);
        main.findViewById(R.id.btn_mine_task).performClick();
        // The intent is taken from main's shadow and built with its own controller rather than
        // through next, so tests can pause, resume or recreate the centre.
        taskIntent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TaskListActivity.class, taskIntent).setup();
    }

    /**
     * Tabs are shown by hiding the other fragment, so the first fragment that is not hidden holds
     * the visible list; null when every fragment is hidden.
     */
    private static ListView shownList(TaskListActivity tasks) {
        for (Fragment fragment : tasks.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment.getView().findViewById(R.id.lv_list_data);
            }
        }
        return null;
    }

    /** The shown row of the task with the title, once it reads the status. */
    private static View row(TaskListActivity tasks, String title, String status) {
        // A one-element array lets the lambda hand the row back, since it can only capture
        // effectively final locals. The lambda returns true only when the titled row is found and
        // its status button reads the wanted text; otherwise waitFor keeps polling.
        View[] found = new View[1];
        waitFor(() -> {
            ListView list = shownList(tasks);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView name = row.findViewById(R.id.tv_adapter_task_title);
                if (name != null && name.getText().toString().equals(title)) {
                    found[0] = row;
                    return status.equals(text(row, R.id.btn_adapter_task_status));
                }
            }
            return false;
        });
        return found[0];
    }

    private static void tap(TaskListActivity tasks, View row) {
        ListView list = shownList(tasks);
        // The adapter position comes from getPositionForView, which counts the list's header,
        // instead of the child index used in row.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads DATA.INTEGRAL from the OP 2033 reply as a string, such as "10.0" after one 10-flower
     * reward.
     */
    private String flowers() {
        return call(account.get("UID").getAsString(), account.get("TOKEN").getAsString(), "OP", "2033")
                .getAsJsonObject("DATA").get("INTEGRAL").getAsString();
    }

    @Test
    public void taskCentreLeadsToTasksAndPaysTheirRewards() {
        ActivityController<TaskListActivity> controller = taskCentre();
        TaskListActivity tasks = controller.get();
        // A new account starts with the score "0.0".
        waitFor(() -> text(tasks.getWindow().getDecorView(), R.id.tv_task_list_score).equals("0.0"));
        row(tasks, "完成新手答题", "未完成");
        tap(tasks, row(tasks, "设置昵称", "未完成"));
        UpdateNameActivity name = (UpdateNameActivity) next(tasks);
        ((EditText) name.findViewById(R.id.et_update_name)).setText("小赞" + new Random().nextInt(1000));
        name.findViewById(R.id.btn_update_name_save).performClick();
        waitFor(name::isFinishing);

        // Pausing and resuming makes the centre reload its list; the nickname task now reads 领取
        // ("claim").
        controller.pause().resume();
        View nickname = row(tasks, "设置昵称", "领取");
        tap(tasks, nickname);
        // Tapping a claimable row opens no screen; only its status button claims the reward.
        assertNull(shadowOf(tasks).getNextStartedActivity());
        nickname.findViewById(R.id.btn_adapter_task_status).performClick();
        waitFor(() -> "领取成功，获得10赞花".equals(toast()));
        assertEquals("已领取", text(nickname, R.id.btn_adapter_task_status));
        assertEquals("10.0", flowers());
        // A second centre built from the same intent also reads 10.0, so the score comes from the
        // backend and not only from the first screen's views.
        Activity again = Robolectric.buildActivity(TaskListActivity.class, tasks.getIntent()).setup().get();
        waitFor(() -> text(again.getWindow().getDecorView(), R.id.tv_task_list_score).equals("10.0"));

        tasks.findViewById(R.id.rb_task_total).performClick();
        row(tasks, "累计签到7天", "未完成");
        tasks.findViewById(R.id.rb_task_daily).performClick();
        // The daily-post task does not open a screen of its own. It finishes the centre with
        // RESULT_OK and the extra flag "article", and handing that result to main checks its home
        // tab.
        tap(tasks, row(tasks, "每日发布1条动态", "未完成"));
        ShadowActivity shadow = shadowOf(tasks);
        assertTrue(tasks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("article", shadow.getResultIntent().getStringExtra("flag"));
        shadowOf(main).receiveResult(taskIntent, Activity.RESULT_OK, shadow.getResultIntent());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_main_home)).isChecked());
    }

    @Test
    public void aRecreatedTaskCentreKeepsOneListPerTab() {
        ActivityController<TaskListActivity> controller = taskCentre();
        controller.get().findViewById(R.id.rb_task_total).performClick();
        TaskListActivity tasks = controller.recreate().get();
        List<Fragment> fragments = tasks.getSupportFragmentManager().getFragments();
        // After recreation there are still exactly two fragments: the daily list hidden and the
        // total list shown, because the total tab was picked before recreate.
        assertEquals(2, fragments.size());
        assertTrue(fragments.get(0).isHidden() && !fragments.get(1).isHidden());
        row(tasks, "累计签到7天", "未完成");
    }

    @Test
    public void comingBackToTheTaskCentreListsEachTaskOnce() {
        // Twenty copies of the second seed task, each with its own SYS_TASK_ID and TITLE, make the
        // list longer than one page; finally removes exactly these objects again.
        JsonObject[] added = new JsonObject[20];
        for (int i = 0; i < added.length; i++) {
            added[i] = Seed.array("tasks").get(1).getAsJsonObject().deepCopy();
            added[i].addProperty("SYS_TASK_ID", "more" + i);
            added[i].addProperty("TITLE", "新手任务" + i);
            Seed.array("tasks").add(added[i]);
        }
        try {
            ActivityController<TaskListActivity> controller = taskCentre();
            ListView list = shownList(controller.get());
            // the list's count holds its pull header and its 查看更多 footer
            waitFor(() -> list.getCount() - 2 == 20);
            ((View) list.findViewById(R.id.tv_xlistview_footer_hint).getParent()).performClick();
            // The first page holds 20 tasks, so more than 20 after tapping the 查看更多 footer means a
            // second page was appended.
            waitFor(() -> list.getCount() - 2 > 20);
            int loaded = list.getCount();
            // Resuming reloads the list, and the wait ends when its count changes from the
            // two-page count. Every title between header and footer must then be unique, so a
            // reload that appended onto old rows would fail here.
            controller.pause().resume();
            waitFor(() -> list.getCount() != loaded);
            Set<String> titles = new HashSet<>();
            // Positions start at 1 and stop before the last position to skip the pull header and
            // the footer.
            for (int i = 1; i < list.getCount() - 1; i++) {
                assertTrue(titles.add(((TaskListResponse) list.getItemAtPosition(i)).TITLE));
            }
        } finally {
            for (JsonObject task : added) {
                Seed.array("tasks").remove(task);
            }
        }
    }

    @Test
    public void aRewardIsPaidOnce() {
        ActivityController<TaskListActivity> controller = taskCentre();
        TaskListActivity tasks = controller.get();
        String uid = account.get("UID").getAsString(), token = account.get("TOKEN").getAsString();
        // Setting the nickname directly with OP 2006 completes that task without the screen.
        call(uid, token, "OP", "2006", "NAME", "一次" + new Random().nextInt(1000));
        for (String claimed : new String[] {"领取成功，获得10赞花", "奖励已领取"}) {
            // Each of two rounds lists CATEGORY 1 tasks with OP 2007 and claims every row with OP
            // 5031. Rows whose CODE is "7" get 领取成功，获得10赞花 ("claimed") in the first round and
            // 奖励已领取 ("already claimed") in the second; all others get 任务尚未完成 ("not done yet").
            for (JsonElement element : call(uid, token, "OP", "2007", "PAGE", "1", "CATEGORY", "1").getAsJsonArray("DATA")) {
                JsonObject row = element.getAsJsonObject();
                JsonObject reply = call(uid, token, "OP", "5031", "TID", row.get("SYS_TASK_ID").getAsString(),
                        "UTID", row.get("USER_SYS_TASK_ID").getAsString());
                assertEquals(row.get("CODE").getAsString().equals("7") ? claimed : "任务尚未完成", reply.get("MSG").getAsString());
            }
            // Renaming again between rounds checks that a second nickname does not make the reward
            // claimable a second time; the balance stays at 10.0.
            call(uid, token, "OP", "2006", "NAME", "两次" + new Random().nextInt(1000));
        }
        assertEquals("10.0", flowers());
        controller.pause().resume();
        row(tasks, "设置昵称", "已领取");

        // sharing pays the daily share task (given at once) once, however often one shares
        String cid = Seed.array("categories").get(0).getAsJsonObject().get("CID").getAsString();
        // Posts with OP 3018, finds the new post's DID in the first OP 3015 row, and shares it
        // twice with OP 2027; the balance only moves from 10.0 to 15.0.
        call(uid, token, "OP", "3018", "IMG", "files/a.png", "TOPIC", "任务", "CID", cid);
        String did = call(uid, token, "OP", "3015", "TYPE", "1", "ROLE", "1", "PAGE", "1", "PAGESIZE", "20")
                .getAsJsonObject("DATA").getAsJsonArray("DATA").get(0).getAsJsonObject().get("DID").getAsString();
        call(uid, token, "OP", "2027", "TYPE", "1", "DID", did);
        call(uid, token, "OP", "2027", "TYPE", "1", "DID", did);
        assertEquals("15.0", flowers());
        tasks.findViewById(R.id.rb_task_daily).performClick();
        // The share task reads 已完成 ("done") because its reward came at once, while the post task
        // waits on 领取.
        row(tasks, "每日分享1次", "已完成");
        row(tasks, "每日发布1条动态", "领取");
    }

    @Test
    public void signsInOnceADay() {
        MainActivity main = mineTab();
        main.findViewById(R.id.iv_mine_sign).performClick();
        SignActivity sign = (SignActivity) next(main);
        // Before the first sign-in the screen shows 0 days, a 5-flower reward and a grid of 7 day
        // cells.
        waitFor(() -> text(sign.getWindow().getDecorView(), R.id.tv_sign_days).equals("连续签到0天"));
        assertEquals("今日奖励：5赞花", text(sign.getWindow().getDecorView(), R.id.tv_sign_reward));
        assertEquals(7, ((GridView) sign.findViewById(R.id.mgv_sign_date)).getAdapter().getCount());
        TextView button = sign.findViewById(R.id.btn_sign_submit);
        assertEquals("签到", button.getText().toString());

        // After the tap the button reads 今日已签到 ("signed in today") and is disabled, the streak is
        // 1 and the balance 5.0.
        button.performClick();
        waitFor(() -> "今日已签到".equals(button.getText().toString()));
        assertEquals("签到成功，获得5赞花", toast());
        assertFalse(button.isEnabled());
        assertEquals("连续签到1天", text(sign.getWindow().getDecorView(), R.id.tv_sign_days));
        assertEquals("5.0", flowers());

        // A direct OP 2010 call is refused with 今日已签到 and pays nothing, so the backend also keeps
        // one sign-in per day, not just the disabled button.
        JsonObject again = call(account.get("UID").getAsString(), account.get("TOKEN").getAsString(), "OP", "2010", "REWORD", "5");
        assertEquals("今日已签到", again.get("MSG").getAsString());
        assertEquals("5.0", flowers());
    }

    @Test
    public void quizCompletesItsTask() {
        ActivityController<TaskListActivity> controller = taskCentre();
        TaskListActivity tasks = controller.get();
        tap(tasks, row(tasks, "完成新手答题", "未完成"));
        AnswerActivity answer = (AnswerActivity) next(tasks);
        TextView title = answer.findViewById(R.id.tv_answer_title);
        ListView options = answer.findViewById(R.id.lv_answer_list);
        int n = Seed.array("quiz").size();
        for (int q = 0; q < n; q++) {
            JsonObject question = Seed.array("quiz").get(q).getAsJsonObject();
            String shown = question.get("SORTCODE").getAsString() + "、" + question.get("CONTENT").getAsString();
            waitFor(() -> title.getText().toString().equals(shown));
            // The footer counts the steps left: with 3 questions it reads 3, 2 and 1 on the first,
            // second and third question.
            assertEquals("亲，差" + (n - q) + "步就可获得赞花哦~", text(answer.getWindow().getDecorView(), R.id.tv_view_answer_foot));
            // right starts at -1 and grows before each check, so it stops at the index of the
            // first option whose ISRIGHT is "1".
            int right = -1;
            for (JsonElement option : question.getAsJsonArray("OPTIONS")) {
                right++;
                if (option.getAsJsonObject().get("ISRIGHT").getAsString().equals("1")) {
                    break;
                }
            }
            // On the first question only, a touch in the middle of the footer row below the
            // options must leave the question unchanged, meaning the footer answers nothing.
            if (q == 0) {
                // a tap on the footer line below the options answers nothing
                View foot = (View) answer.findViewById(R.id.tv_view_answer_foot).getParent();
                settle(100);
                float x = options.getWidth() / 2f, y = foot.getTop() + foot.getHeight() / 2f;
                options.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                options.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
                settle(200);
                assertEquals(shown, title.getText().toString());
            }
            // Any index other than right will do: 1 when the right answer is at 0, else 0.
            int wrong = right == 0 ? 1 : 0;
            // A wrong pick keeps the same question and shows 回答错误 ("wrong answer"); only the right
            // pick moves the quiz on.
            options.performItemClick(null, wrong, wrong);
            assertEquals("回答错误，请重新选择正确答案", toast());
            assertEquals(shown, title.getText().toString());
            options.performItemClick(null, right, right);
        }
        waitFor(answer::isFinishing);
        assertEquals("恭喜完成新手答题", toast());
        // The quiz finishes with RESULT_OK, and after the centre reloads its task can be claimed
        // for 20 flowers.
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());

        controller.pause().resume();
        View quiz = row(tasks, "完成新手答题", "领取");
        tap(tasks, quiz);
        assertNull(shadowOf(tasks).getNextStartedActivity());
        quiz.findViewById(R.id.btn_adapter_task_status).performClick();
        waitFor(() -> "领取成功，获得20赞花".equals(toast()));
    }

    /** A seed card of the test's own (seed data is shared): its code. */
    private static String newCard(String name) {
        // The code is "CBC" plus six digits from 100000 to 999999, added to the Seed treeCards so
        // each test composes a card no other test uses.
        String code = "CBC" + (100000 + new Random().nextInt(900000));
        JsonObject card = new JsonObject();
        card.addProperty("CODE", code);
        card.addProperty("CODENAME", name);
        Seed.array("treeCards").add(card);
        return code;
    }

    /**
     * Starts from the latest dialog but prefers the last shown SelectTreeDialog; returns null
     * unless that dialog is showing, so waitFor can poll on it.
     */
    private static SelectTreeDialog treeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof SelectTreeDialog) {
                dialog = shown;
            }
        }
        return dialog instanceof SelectTreeDialog && dialog.isShowing() ? (SelectTreeDialog) dialog : null;
    }

    private static TreeComposeActivity treePage(TaskListActivity tasks) {
        // The tree page opens its code dialog by itself, so callers get the page only once the
        // dialog is up.
        tasks.findViewById(R.id.iv_task_tree).performClick();
        TreeComposeActivity tree = (TreeComposeActivity) next(tasks);
        waitFor(() -> treeDialog() != null);
        return tree;
    }

    private static void submit(SelectTreeDialog dialog, String code) {
        dialog.etCode.setText(code);
        dialog.findViewById(R.id.tv_dialog_tree_compose_btn).performClick();
    }

    @Test
    public void composesTreesFromTypedAndScannedCodes() {
        String typed = newCard("测试赞树甲"), scanned = newCard("测试赞树乙");
        TreeComposeActivity tree = treePage(taskCentre().get());
        TextView button = tree.findViewById(R.id.tv_compose_tree);
        assertEquals("合成", button.getText().toString());
        SelectTreeDialog dialog = treeDialog();
        assertEquals(account.get("PHONE").getAsString(), text(dialog.getWindow().getDecorView(), R.id.tv_dialog_tree_compose_number));
        // A single blank counts as no code and is refused with 请输入种子编码 ("enter the seed code").
        submit(dialog, " ");
        assertEquals("请输入种子编码", toast());
        submit(dialog, typed);
        // After the first success the main button changes from 合成 to 继续合成 ("compose again") and
        // the dialog closes.
        waitFor(() -> "继续合成".equals(button.getText().toString()));
        assertEquals("合成成功，获得测试赞树甲", toast());
        assertFalse(dialog.isShowing());

        button.performClick();
        assertTrue(dialog.isShowing());
        // The scan icon closes the dialog and starts ScanActivity for a result with
        // IntentIntegrator.REQUEST_CODE and a prompt; resolveActivity checks that the manifest
        // declares it.
        dialog.findViewById(R.id.iv_dialog_tree_compose_sao).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult scan = shadowOf(tree).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals("请扫描条形码", scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(scan.intent, 0) != null);
        // The scan result carries the second code with CODE_128; the dialog reopens with that code
        // already typed in.
        shadowOf(tree).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, scanned).putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128"));
        assertTrue(dialog.isShowing());
        assertEquals(scanned, dialog.etCode.getText().toString());
        dialog.findViewById(R.id.tv_dialog_tree_compose_btn).performClick();
        GridView grid = tree.findViewById(R.id.mgv_task_tree);
        // Two successful codes leave two trees in the grid.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("合成成功，获得测试赞树乙", toast());

        settle(200);
        // The help icon opens WebActivity with a url ending in mine/tree.
        tree.findViewById(R.id.ci_data_tree_ask).performClick();
        Intent help = shadowOf(tree).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").endsWith("mine/tree"));
    }

    @Test
    public void aCardCodeComposesOnce() {
        String code = newCard("测试赞树丙");
        JsonObject other = signUp();
        // A second account composes the card first through OP 2039 and gets CODE "200".
        JsonObject first = call(other.get("UID").getAsString(), other.get("TOKEN").getAsString(),
                "OP", "2039", "PHONE", other.get("PHONE").getAsString(), "CBCCODE", code);
        assertEquals("200", first.get("CODE").getAsString());

        TreeComposeActivity tree = treePage(taskCentre().get());
        SelectTreeDialog dialog = treeDialog();
        submit(dialog, code);
        // This user's attempt with the same code shows 该种子编码已被使用 ("code already used") in tvNo,
        // and an unknown code shows 种子编码不存在 ("code does not exist"). The dialog stays open and the
        // grid stays empty.
        waitFor(() -> dialog.tvNo.getVisibility() == View.VISIBLE);
        assertEquals("该种子编码已被使用", dialog.tvNo.getText().toString());
        submit(dialog, "CBC-NONE");
        waitFor(() -> "种子编码不存在".equals(dialog.tvNo.getText().toString()));
        assertTrue(dialog.isShowing());
        assertEquals(0, ((GridView) tree.findViewById(R.id.mgv_task_tree)).getAdapter().getCount());
    }
}
