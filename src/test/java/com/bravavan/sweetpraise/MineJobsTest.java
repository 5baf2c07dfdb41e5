/*
 * Robolectric tests that drive the Mine tab and the screens it opens against a backend, checking
 * both what the views show and what the server holds afterwards. Each test first sets up state
 * with direct server calls made as freshly signed-up users through as(), and only then logs one
 * account into the app and taps through it. The visible() and collect() walk reaches only views
 * that are shown, so a hidden fragment whose views reuse an id never gets in the way, and row()
 * climbs from such a view to its list row. Two tests change shared state, the Seed limits or the
 * handler for one OP, and put it back in a finally block so later tests see the original values.
 */
package com.bravavan.sweetpraise;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.activity.WebActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.mine.EditInfoActivity;
import com.bravavan.sweetpraise.mine.MyFansActivity;
import com.bravavan.sweetpraise.mine.PraiseFlowersActivity;
import com.bravavan.sweetpraise.mine.PraiseFlowersTodayActivity;
import com.bravavan.sweetpraise.mine.UpdateCityActivity;
import com.bravavan.sweetpraise.response.ShengResponse;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.umeng.socialize.ShareAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import backend.Accounts;
import backend.Backend;
import backend.Seed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab: profile summary, my posts and likes, follows and fans, data, praise flowers, my profile, my circle. */
public class MineJobsTest extends AppTest {

    /**
     * Expects the id to exist under root and to name a TextView; the wait in mine() checks
     * findViewById for null first because the name view is absent until the tab is built.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String uid(JsonObject user) {
        return user.get("UID").getAsString();
    }

    /** Calls an OP as the user, from another device. */
    private static JsonObject as(JsonObject user, String... fields) {
        // Sends the user's own UID and TOKEN, so the call acts as that user whichever account the
        // app itself is logged in with.
        return call(uid(user), user.get("TOKEN").getAsString(), fields);
    }

    /** Publishes a post as the user; returns its id. */
    private static String publish(JsonObject user, String content) {
        // The first call submits the post with a fixed image, topic and category. The second reads
        // back the user's list and takes the first row's DID, so the returned id depends on the
        // new post being listed first.
        as(user, "OP", "3018", "IMG", "post1.png", "TOPIC", "今天吃什么", "CID", "1", "CONTENT", content);
        return as(user, "OP", "3015", "TYPE", "1", "ROLE", "1").getAsJsonObject("DATA").getAsJsonArray("DATA")
                .get(0).getAsJsonObject().get("DID").getAsString();
    }

    /** Logs the account in and opens the Mine tab from the main screen. */
    private static MainActivity mine(JsonObject account) {
        useAccount(account);
        // Stored before the activity starts, so the main screen reads the preference during
        // creation.
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowRight(true);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.rb_main_mine).performClick();
        View root = main.getWindow().getDecorView();
        // A non-empty name means the profile has loaded, which lets callers read the count views
        // at once without waiting again.
        waitFor(() -> root.findViewById(R.id.tv_mine_name) != null && text(root, R.id.tv_mine_name).length() > 0);
        return main;
    }

    /** The texts of the cards the visible grid of the Mine tab shows. */
    private static List<String> cards(View root) {
        List<String> texts = new ArrayList<>();
        // The Mine tab keeps one grid with this id for each sub-tab. Only the shown one is
        // collected, so the texts belong to the sub-tab that is currently selected.
        for (View grid : visible(root, R.id.gv_list)) {
            texts(grid, texts);
        }
        return texts;
    }

    private static List<View> visible(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> into) {
        // isShown() is false when this view or any ancestor is not visible, so the whole subtree
        // is pruned here, including any matching ids inside it.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so results follow layout order; callers that take get(0)
            // receive the first shown match.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, into);
            }
        }
    }

    @Test
    public void profileSummaryShowsCountsAndPraiseDialog() {
        JsonObject me = signUp(), fan = signUp();
        // SEX "2" must appear as 女 on the tab, as asserted below.
        as(me, "OP", "2006", "SEX", "2");
        // The tab joins province, city and district with two spaces each, giving "江苏省  南京市  玄武区".
        as(me, "OP", "2006", "PROVINCE", "江苏省", "CITY", "南京市", "COUNTRY", "玄武区");
        // The fan likes one of my posts and then follows me, so the tab should read 1 被赞, 1 粉丝 and
        // 0 关注.
        as(fan, "OP", "3003", "TYPE", "1", "DID", publish(me, "第一条"));
        as(fan, "OP", "3006", "TYPE", "1", "USER_ID", uid(me));
        MainActivity main = mine(me);
        View root = main.getWindow().getDecorView();
        assertEquals("1\n粉丝", text(root, R.id.tv_mine_fans));
        assertEquals("0\n关注", text(root, R.id.tv_mine_focus));
        assertEquals(me.get("INVITECODE").getAsString() + "\n邀请码", text(root, R.id.tv_mine_invite));
        assertEquals("1\n被赞", text(root, R.id.tv_mine_agree));
        assertEquals("女", text(root, R.id.tv_mine_sex));
        assertEquals("江苏省  南京市  玄武区", text(root, R.id.tv_mine_city));
        root.findViewById(R.id.tv_mine_agree).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("共获得1个赞", text(dialog, R.id.tv_select_agree_sum));
        assertEquals(me.get("NAME").getAsString(), text(dialog, R.id.tv_select_agree_name));
        dialog.findViewById(R.id.tv_select_agree_ok).performClick();
        // Tapping OK must dismiss the praise dialog; the latest dialog is still the same object,
        // now not showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myPostsAndLikesThenDeleteOne() {
        JsonObject me = signUp(), other = signUp();
        String mine = publish(me, "我的动态");
        String liked = publish(other, "别人的动态");
        // Liking the other user's post gives the like sub-tab one card to open at the end of the
        // test.
        as(me, "OP", "3003", "TYPE", "1", "DID", liked);
        MainActivity main = mine(me);
        View root = main.getWindow().getDecorView();
        waitFor(() -> cards(root).contains("我的动态"));
        // The server refuses a delete by someone other than the owner, checked while the post
        // still exists and before the app deletes it.
        assertEquals("只能删除自己的动态", as(other, "OP", "3025", "DID", mine).get("MSG").getAsString());
        RecyclerView grid = (RecyclerView) visible(root, R.id.gv_list).get(0);
        // The grid holds only my one post here, so its first child is that card; a long press asks
        // for delete confirmation.
        grid.getChildAt(0).performLongClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("确定要删除此动态吗？", text(dialog, R.id.tv_confirm_dialog_content));
        dialog.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !cards(root).contains("我的动态"));
        // Reads a public listing with no user or token, proving the post is gone on the server and
        // not only from the grid.
        assertTrue(!call(null, null, "OP", "3030", "PAGE", "1", "PAGESIZE", "100").toString().contains("我的动态"));

        root.findViewById(R.id.rb_mine_like).performClick();
        waitFor(() -> cards(root).contains("别人的动态"));
        ((RecyclerView) visible(root, R.id.gv_list).get(0)).getChildAt(0).performClick();
        // Tapping a liked card must start the next screen with that post's id in the "did" extra.
        assertEquals(liked, shadowOf(main).getNextStartedActivity().getStringExtra("did"));
    }

    /** The row (of a visible list) whose text view with the id shows the text, or null. */
    private static View row(View root, int id, String text) {
        for (View view : visible(root, id)) {
            if (((TextView) view).getText().toString().equals(text)) {
                View row = view;
                // Climbs until the parent is an AdapterView, so the result is the whole list row
                // and not the nested text view. The loop needs an AdapterView ancestor.
                while (!(row.getParent() instanceof AdapterView)) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        return null;
    }

    private static boolean follows(JsonObject user, String other) {
        JsonArray rows = as(user, "OP", "2024", "TYPE", "1", "PAGE", "1", "PAGESIZE", "100")
                .getAsJsonObject("DATA").getAsJsonObject("result").getAsJsonArray("DATA");
        // Looks for the exact "FRIEND_ID":"<uid>" pair in the serialized first page of up to 100
        // rows.
        return rows.toString().contains("\"FRIEND_ID\":\"" + other + "\"");
    }

    @Test
    public void myPostsAndLikesAskEachPageOnce() {
        JsonObject me = signUp(), other = signUp();
        // 21 posts and 21 likes: past the daily limits for the time it takes
        JsonObject tier = Seed.array("vipTiers").get(0).getAsJsonObject(), limit = Seed.object("praiseLimit");
        String publishes = tier.get("MAXPUBLISHTIMES").getAsString(), praises = limit.get("count").getAsString();
        tier.addProperty("MAXPUBLISHTIMES", "21");
        limit.addProperty("count", 100);
        try {
            // Each round publishes my post i and likes the other user's post i, giving 21 of each,
            // which is one more than a page of 20.
            for (int i = 0; i < 21; i++) {
                as(me, "OP", "3018", "IMG", "post1.png", "TOPIC", "今天吃什么", "CID", "1", "CONTENT", "我的" + i);
                as(me, "OP", "3003", "TYPE", "1", "DID", publish(other, "别人的" + i));
            }
        } finally {
            tier.addProperty("MAXPUBLISHTIMES", publishes);
            limit.addProperty("count", praises);
        }
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the lambda read the handler that is assigned only after the
        // lambda is created.
        Backend.Op[] served = new Backend.Op[1];
        served[0] = Backend.op("3015", req -> {
            // Records each request as TYPE:PAGE, for example "2:1" for the first page of likes,
            // then forwards it unchanged to the handler kept in served[0].
            asked.add(req.param("TYPE") + ":" + req.param("PAGE"));
            return served[0].handle(req);
        });
        try {
            View root = mine(me).getWindow().getDecorView();
            for (int tab : new int[] {R.id.rb_mine_dynamic, R.id.rb_mine_like}) {
                root.findViewById(tab).performClick();
                // The first page shows 20 of the 21 items in the single visible grid. Scrolling to
                // the end must load page 2 and reach 21.
                waitFor(() -> visible(root, R.id.gv_list).size() == 1
                        && ((RecyclerView) visible(root, R.id.gv_list).get(0)).getAdapter().getItemCount() == 20);
                RecyclerView grid = (RecyclerView) visible(root, R.id.gv_list).get(0);
                grid.scrollBy(0, 1000000);
                waitFor(() -> grid.getAdapter().getItemCount() == 21);
                // Scrolling up a little and back to the end must not fetch page 2 again or ask for
                // a page 3; settle gives any such stray request time to arrive.
                grid.scrollBy(0, -100);
                grid.scrollBy(0, 1000000);
                settle(300);
            }
            root.findViewById(R.id.rb_mine_dynamic).performClick();
            // Going back to the posts sub-tab fetches its two pages again.
            waitFor(() -> asked.size() >= 6);
            settle(300);
            // Each visit asks page 1 and then page 2 once, in order. A duplicate request or an
            // extra page from the repeated scroll would change this exact list.
            assertEquals(Arrays.asList("1:1", "1:2", "2:1", "2:2", "1:1", "1:2"), asked);
        } finally {
            // Registers the saved handler again so later tests are served without the recording
            // wrapper.
            Backend.op("3015", served[0]);
        }
    }

    @Test
    public void followsAndFansSearchUnfollowFollowBack() {
        JsonObject me = signUp(), fan = signUp(), star = signUp(), other = signUp();
        // The uid suffix keeps names unique on the shared backend; the search text "星星" matches
        // the star's name but not the other's.
        String starName = "星星" + uid(star), otherName = "月亮" + uid(other), fanName = fan.get("NAME").getAsString();
        as(star, "OP", "2006", "NAME", starName);
        as(other, "OP", "2006", "NAME", otherName);
        as(me, "OP", "3006", "TYPE", "1", "USER_ID", uid(star));
        as(me, "OP", "3006", "TYPE", "1", "USER_ID", uid(other));
        as(fan, "OP", "3006", "TYPE", "1", "USER_ID", uid(me));
        MainActivity main = mine(me);
        View root = main.getWindow().getDecorView();
        // Waits until both follows are counted before tapping the count, so the next screen
        // receives 2.
        waitFor(() -> text(root, R.id.tv_mine_focus).equals("2\n关注"));
        root.findViewById(R.id.tv_mine_focus).performClick();
        Activity fans = next(main);
        View page = fans.getWindow().getDecorView();
        assertEquals(me.get("NAME").getAsString(), text(page, R.id.tv_view_title));
        // The tab labels carry the counts passed from the Mine tab: two follows and one fan.
        assertEquals("关注(2)", text(page, R.id.rb_mine_guanzhu));
        assertEquals("粉丝(1)", text(page, R.id.rb_mine_fans));
        waitFor(() -> row(page, R.id.tv_adapter_fans_name, starName) != null && row(page, R.id.tv_adapter_fans_name, otherName) != null);

        EditText search = page.findViewById(R.id.et_fans_search);
        search.setText("星星");
        // Sends the keyboard's search action, which is what triggers the search, not the text
        // change.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> row(page, R.id.tv_adapter_fans_name, otherName) == null && row(page, R.id.tv_adapter_fans_name, starName) != null);
        View starRow = row(page, R.id.tv_adapter_fans_name, starName);
        // In the follows list the row button unfollows; the row then leaves the list, and the
        // server must still show the other follow.
        starRow.findViewById(R.id.tv_adapter_fans_button).performClick();
        waitFor(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> row(page, R.id.tv_adapter_fans_name, starName) == null);
        assertTrue(!follows(me, uid(star)) && follows(me, uid(other)));

        page.findViewById(R.id.rb_mine_fans).performClick();
        waitFor(() -> row(page, R.id.tv_adapter_fans_name, fanName) != null);
        // In the fans list the same button follows the fan back.
        row(page, R.id.tv_adapter_fans_name, fanName).findViewById(R.id.tv_adapter_fans_button).performClick();
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(follows(me, uid(fan)));
    }

    @Test
    public void followsSearchAfterLoadingMoreAndRecreation() {
        JsonObject me = signUp(), star = signUp();
        String starName = "星星" + uid(star);
        as(star, "OP", "2006", "NAME", starName);
        // Twenty followed users plus the star make 21; the star is followed last.
        for (int i = 0; i < 20; i++) {
            as(me, "OP", "3006", "TYPE", "1", "USER_ID", uid(signUp()));
        }
        as(me, "OP", "3006", "TYPE", "1", "USER_ID", uid(star));
        useAccount(me);
        ActivityController<MyFansActivity> controller = Robolectric.buildActivity(MyFansActivity.class, new Intent()
                .putExtra("title", "我").putExtra("type", "1").putExtra("focusum", "21").putExtra("fanssum", "0")).setup();
        View page = controller.get().getWindow().getDecorView();
        ListView list = page.findViewById(R.id.lv_list_fans_data);
        // the list's count holds its pull header and its 查看更多 footer
        waitFor(() -> list.getCount() - 2 == 20);
        ((View) list.findViewById(R.id.tv_xlistview_footer_hint).getParent()).performClick();
        // After the second page the list holds 21 rows, so the search below runs over entries from
        // both pages.
        waitFor(() -> list.getCount() - 2 == 21);
        EditText search = page.findViewById(R.id.et_fans_search);
        search.setText("星星");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the star matches, leaving one row between the header and the footer.
        waitFor(() -> list.getCount() - 2 == 1 && row(page, R.id.tv_adapter_fans_name, starName) != null);

        // The fans tab is selected before recreation, so the rebuilt screen must restore that
        // choice.
        page.findViewById(R.id.rb_mine_fans).performClick();
        List<Fragment> lists = new ArrayList<>();
        for (Fragment fragment : controller.recreate().get().getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.fl_layout_fans) {
                lists.add(fragment);
            }
        }
        // Recreation must leave exactly the two list fragments in the container, not add new
        // copies, with the follows list hidden and the fans list shown.
        assertEquals(2, lists.size());
        assertTrue(lists.get(0).isHidden() && lists.get(1).isVisible());
    }

    /** Opens the data sub-tab of the Mine tab and waits for the free praise state. */
    private static View data(MainActivity main) {
        View root = main.getWindow().getDecorView();
        root.findViewById(R.id.rb_mine_data).performClick();
        // The growth text starts as "总赞花：0"; a different text means the dashboard has loaded its
        // data.
        waitFor(() -> visible(root, R.id.tv_mydata_growth).size() == 1 && !text(root, R.id.tv_mydata_growth).equals("总赞花：0"));
        return root;
    }

    private static double coins(JsonObject user) {
        // Reads the user's CURRENCY balance as a double so a claimed amount can be added and
        // compared.
        return as(user, "OP", "2011").getAsJsonObject("DATA").get("CURRENCY").getAsDouble();
    }

    private static String get(String url) {
        try {
            // The \A delimiter makes the whole stream one token, so next() returns the full body.
            // The IOException is rethrown unchecked, so the helper can be used inside assertions.
            return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void dataDashboardClaimsTheFreePraiseOnceADayAndOpensHelp() {
        JsonObject me = signUp(), fan = signUp();
        // One like on my post makes the total and today's amount both 1.0.
        as(fan, "OP", "3003", "TYPE", "1", "DID", publish(me, "求赞"));
        MainActivity main = mine(me);
        View root = data(main);
        assertEquals("总赞花：1.0", text(root, R.id.tv_mydata_growth));
        assertEquals("今日获得：1.0", text(root, R.id.tv_mydata_yesterday_get));
        // The claimable amount loads separately and shows "0" until it arrives.
        waitFor(() -> !text(root, R.id.tv_mydata_select_coin).equals("0"));
        double value = Double.parseDouble(text(root, R.id.tv_mydata_select_coin)), before = coins(me);
        assertTrue(value > 0);
        root.findViewById(R.id.ll_mydata_integral).performClick();
        waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, root.findViewById(R.id.ll_mydata_integral).getVisibility());
        // Claiming hides the row and raises the balance by exactly the amount that was shown,
        // within 0.001.
        assertEquals(before + value, coins(me), 0.001);
        // A second claim sent directly with ID "<uid>@<today's ISO date>" is answered as already
        // claimed, and the state query reports nothing left to claim.
        JsonObject again = as(me, "OP", "2029", "ID", uid(me) + "@" + LocalDate.now());
        assertEquals("今日已领取", again.get("MSG").getAsString());
        assertEquals(false, as(me, "OP", "2028").getAsJsonObject("DATA").get("ISHAVE").getAsBoolean());

        root.findViewById(R.id.ci_data_ask).performClick();
        WebActivity web = (WebActivity) next(main);
        assertEquals("帮助", text(web.getWindow().getDecorView(), R.id.tv_view_title));
        String url = shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl();
        // The help page's URL is fetched for real and must mention the free claim.
        assertTrue(get(url).contains("免费领取赞果"));
    }

    @Test
    public void praiseFlowersAllAndToday() {
        JsonObject me = signUp(), fan = signUp();
        as(fan, "OP", "3003", "TYPE", "1", "DID", publish(me, "赞花来了"));
        MainActivity main = mine(me);
        View root = data(main);
        root.findViewById(R.id.tv_mydata_growth).performClick();
        View all = next(main).getWindow().getDecorView();
        // Rows are matched by today's ISO date, such as "yyyy-MM-dd", which the list shows in its
        // time column.
        waitFor(() -> row(all, R.id.tv_adapter_praise_time, LocalDate.now().toString()) != null);
        assertEquals("1", text(row(all, R.id.tv_adapter_praise_time, LocalDate.now().toString()), R.id.tv_adapter_praise_sum));
        root.findViewById(R.id.tv_mydata_yesterday_get).performClick();
        View today = next(main).getWindow().getDecorView();
        assertEquals("今日赞花明细", text(today, R.id.tv_view_title));
        // Today's detail names the user who liked, followed by the fixed suffix.
        String content = fan.get("NAME").getAsString() + "赞了你的动态";
        waitFor(() -> row(today, R.id.tv_adapter_praise_today_res, content) != null);
        assertEquals("1", text(row(today, R.id.tv_adapter_praise_today_res, content), R.id.tv_adapter_praise_today_sum));
    }

    @Test
    public void praiseFlowerListsOfferARetryWhenTheServerFails() {
        useAccount(signUp());
        for (Class<? extends Activity> screen : Arrays.asList(PraiseFlowersActivity.class, PraiseFlowersTodayActivity.class)) {
            // Each list screen loads through its own OP, which is made to fail for that screen
            // only.
            refusing(screen == PraiseFlowersActivity.class ? "2042" : "2043", () -> {
                // Cleared so a toast left by the previous screen cannot satisfy the wait.
                ShadowToast.reset();
                View layout = start(screen, new Intent()).findViewById(R.id.loadDataLayout);
                waitFor(() -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
                List<String> shown = new ArrayList<>();
                texts(layout, shown);
                // After the failure the load layout shows only the retry prompt.
                assertEquals(Arrays.asList("加载失败，点击重试"), shown);
            });
        }
    }

    @Test
    public void freePraiseRowShowsAgainWhenAFruitComes() {
        JsonObject me = signUp(), fan = signUp();
        String did = publish(me, "等赞");
        useAccount(me);
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowRight(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        View root = controller.get().getWindow().getDecorView();
        root.findViewById(R.id.rb_main_mine).performClick();
        // The data radio button exists only once the Mine tab's layout is in place.
        waitFor(() -> root.findViewById(R.id.rb_mine_data) != null);
        View free = data(controller.get()).findViewById(R.id.ll_mydata_integral);
        // A new account with no likes has nothing to claim, so the free row hides.
        waitFor(() -> free.getVisibility() == View.GONE);
        as(fan, "OP", "3003", "TYPE", "1", "DID", did);
        // Pausing and resuming makes the screen load the dashboard again, which now sees the fan's
        // like.
        controller.pause().resume();
        waitFor(() -> !text(root, R.id.tv_mydata_select_coin).equals("0"));
        assertEquals(View.VISIBLE, free.getVisibility());
    }

    /** Registers a new account with the user's invite code. */
    private static JsonObject signUpInvitedBy(JsonObject inviter) {
        // The suffix lies between 10000000 and 99999999, giving an 11-digit number such as
        // 13810000000 when nextInt returns 0.
        String phone = "138" + (10000000 + new Random().nextInt(90000000));
        call(null, null, "OP", "1001", "PHONE", phone, "TYPE", "2");
        // The code sent by the first call is read back from Accounts.SMS under "<phone>:2",
        // matching the TYPE "2" request.
        return call(null, null, "OP", "2001", "SOURCE", "1", "PHONE", phone, "PASSWORD", "123456",
                "CODE", Accounts.SMS.get(phone + ":2"), "INVITECODE", inviter.get("INVITECODE").getAsString())
                .getAsJsonObject("DATA");
    }

    @Test
    public void inviteCircleListsInviteesCopiesAndSharesTheCode() throws Exception {
        JsonObject me = signUp();
        JsonObject invitee = signUpInvitedBy(me);
        String code = me.get("INVITECODE").getAsString();
        MainActivity main = mine(me);
        // data() returns the Mine tab's root, where the circle button is found once the dashboard
        // has loaded.
        data(main).findViewById(R.id.btn_mine_circle).performClick();
        Activity family = next(main);
        View circle = family.getWindow().getDecorView();
        waitFor(() -> row(circle, R.id.tv_adapter_circle_nickname, invitee.get("NAME").getAsString()) != null);
        // Tapping the invitee's avatar opens a card whose home button starts their page with the
        // "uid" extra.
        row(circle, R.id.tv_adapter_circle_nickname, invitee.get("NAME").getAsString()).findViewById(R.id.iv_adapter_circle_head).performClick();
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(invitee.get("NAME").getAsString(), text(card, R.id.tv_select_circle_people_name));
        card.findViewById(R.id.tv_select_circle_people_home).performClick();
        assertEquals(uid(invitee), shadowOf(family).getNextStartedActivity().getStringExtra("uid"));
        assertEquals("邀请码：" + code, text(circle, R.id.tv_circle_invite));
        // The circle counts exactly the one invitee registered with my code.
        assertEquals("1", text(circle, R.id.tv_circle_total));
        waitFor(() -> text(circle, R.id.tv_circle_explain).length() > 0);

        circle.findViewById(R.id.btn_circle_copy).performClick();
        assertEquals("已复制邀请码到剪贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the bare code, without the "邀请码：" label.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        circle.findViewById(R.id.btn_circle_share).performClick();
        // With no WeChat client the share stops at a toast; after installWechat() the same button
        // offers choices and the first one shares.
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        installWechat();
        circle.findViewById(R.id.btn_circle_share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The most recent recorded share is the one just made; its link page must contain my code.
        ShareAction share = ShareAction.SHARED.get(ShareAction.SHARED.size() - 1);
        assertTrue(get(share.getMedia().getUrl()).contains(code));
    }

    /** The Mine tab's settings icon, then 编辑信息: the profile screen, loaded. */
    private static Activity editInfo(MainActivity main, String name) {
        // Only the shown title bar's menu icon is taken, so title bars of hidden screens or
        // fragments are skipped.
        visible(main.getWindow().getDecorView(), R.id.tv_view_title_menu).get(0).performClick();
        Activity settings = next(main);
        settings.findViewById(R.id.tv_set_center_info).performClick();
        Activity edit = next(settings);
        // Waits until the profile screen shows the expected name, meaning its data has loaded.
        waitFor(() -> text(edit.getWindow().getDecorView(), R.id.tv_edit_info_name).equals(name));
        return edit;
    }

    /** Starts the activity the screen asked for with a result in mind. */
    @SuppressWarnings("unchecked")
    private static Activity open(Activity from) throws Exception {
        // Takes the intent the screen started for a result and starts that class directly, so the
        // test gets hold of the new screen.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Types into the field, taps the button and waits for the screen to close with the server's answer. */
    private static void save(Activity screen, int field, int button, String value) {
        // Cleared first so the assertion sees the toast from this save and not an earlier one.
        ShadowToast.reset();
        ((EditText) screen.findViewById(field)).setText(value);
        screen.findViewById(button).performClick();
        // A successful save closes the screen; the wait ends only once it is finishing.
        waitFor(() -> screen.isFinishing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }

    private static void pick(Activity city, String name) {
        ListView list = city.findViewById(R.id.xlv_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ShengResponse) list.getAdapter().getItem(i)).name.equals(name)) {
                // Clicks by position with the item id equal to the position and no row view; a
                // missing name fails the test.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void editProfileShowsInMineTabAndOnMyPage() throws Exception {
        JsonObject me = signUp(), viewer = signUp();
        String name = "甜心" + uid(me);
        Activity edit = editInfo(mine(me), me.get("NAME").getAsString());
        View page = edit.getWindow().getDecorView();

        edit.findViewById(R.id.layout_edit_info_name).performClick();
        Activity rename = open(edit);
        ((EditText) rename.findViewById(R.id.et_update_name)).setText("  ");
        rename.findViewById(R.id.btn_update_name_save).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        save(rename, R.id.et_update_name, R.id.btn_update_name_save, name);
        // The rename screen's result is delivered to the profile screen by hand, which makes it
        // show the new name.
        shadowOf(edit).receiveResult(rename.getIntent(), shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        assertEquals(name, text(page, R.id.tv_edit_info_name));

        // A new account shows 未知. Pressing done without moving the wheel saves the wheel's first
        // entry, which the server stores as SEX "1".
        assertEquals("未知", text(page, R.id.tv_edit_info_sex));
        ShadowToast.reset();
        edit.findViewById(R.id.layout_edit_info_sex).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_wheel_date_done).performClick();
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", as(me, "OP", "3019").getAsJsonObject("DATA").get("SEX").getAsString());

        ShadowToast.reset();
        edit.findViewById(R.id.layout_edit_info_sex).performClick();
        Dialog sex = ShadowDialog.getLatestDialog();
        View wheel = sex.findViewById(R.id.wheel_year);
        // A drag from y 300 to y 0 moves the wheel's selection, and saving it then shows 女.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
        sex.findViewById(R.id.tv_wheel_date_done).performClick();
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("女", text(page, R.id.tv_edit_info_sex));

        ShadowToast.reset();
        edit.findViewById(R.id.layout_edit_info_time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 4 is May and the screen later shows "1995-05-20".
        date.updateDate(1995, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));

        edit.findViewById(R.id.layout_edit_info_city).performClick();
        Activity city = open(edit);
        assertEquals("选择地区", text(city.getWindow().getDecorView(), R.id.tv_view_title));
        pick(city, "四川省");
        pick(city, "成都市");
        // Back from the district list returns to the city list, so 成都市 is picked again before the
        // district.
        city.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pick(city, "成都市");
        ShadowToast.reset();
        // Picking the district is the last step: the picker saves and closes with a toast.
        pick(city, "锦江区");
        waitFor(() -> city.isFinishing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.layout_edit_info_short).performClick();
        Activity intro = open(edit);
        // Saving an empty introduction is refused with a prompt.
        intro.findViewById(R.id.btn_update_short_save).performClick();
        assertEquals("请输入个人简介", ShadowToast.getTextOfLatestToast());
        save(intro, R.id.et_update_short, R.id.btn_update_short_save, "爱拍照");

        // A fresh profile screen reads everything back from the server and not from the first
        // screen's views.
        View again = start(EditInfoActivity.class, new Intent()).getWindow().getDecorView();
        waitFor(() -> text(again, R.id.tv_edit_info_short).equals("爱拍照"));
        assertEquals("四川省  成都市  锦江区", text(again, R.id.tv_edit_info_city));
        assertEquals("1995-05-20", text(again, R.id.tv_edit_info_time));

        View root = mine(me).getWindow().getDecorView();
        waitFor(() -> text(root, R.id.tv_mine_name).equals(name));
        assertEquals("女", text(root, R.id.tv_mine_sex));
        assertEquals("四川省  成都市  锦江区", text(root, R.id.tv_mine_city));

        // Another user opens my page, which shows sex and province with city only, joined by
        // single spaces and without the district.
        useAccount(viewer);
        View his = start(HisPageActivity.class, new Intent().putExtra("uid", uid(me))).getWindow().getDecorView();
        waitFor(() -> text(his, R.id.tv_his_page_name).length() > 0);
        assertEquals(name, text(his, R.id.tv_his_page_name));
        assertEquals("女  四川省 成都市", text(his, R.id.tv_his_page_info));
        assertEquals("爱拍照", text(his, R.id.tv_his_page_introduce));
    }

    @Test
    public void regionPickerSendsADirectProvinceWithoutAnEarlierCity() {
        JsonObject me = signUp();
        useAccount(me);
        Activity city = start(UpdateCityActivity.class, new Intent().putExtra("type", "info"));
        pick(city, "四川省");
        pick(city, "成都市");
        for (int i = 0; i < 2; i++) {
            // Two back presses return from the district list through the city list to the
            // provinces.
            city.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        // This region has no lower level, so picking it saves and closes the picker at once.
        pick(city, "香港特别行政区");
        waitFor(city::isFinishing);
        JsonObject data = as(me, "OP", "3019").getAsJsonObject("DATA");
        assertEquals("香港特别行政区", data.get("PROVINCE").getAsString());
        // Both fields must be empty, so the city chosen before going back is not sent with the new
        // province.
        assertEquals("", data.get("CITY").getAsString() + data.get("COUNTRY").getAsString());
    }

    @Test
    public void avatarPickedUploadedAndShown() throws Exception {
        JsonObject me = signUp();
        Activity edit = editInfo(mine(me), me.get("NAME").getAsString());
        edit.findViewById(R.id.layout_edit_info_head).performClick();
        // Choosing the album option starts a GET_CONTENT picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_picture_album).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/files/head2.png"));
        Uri picked = Uri.parse("content://gallery.example/head2.png");
        // The file's bytes are registered under a made-up content Uri, so the screen can read the
        // picked image through its content resolver.
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        String head = as(me, "OP", "3019").getAsJsonObject("DATA").get("HEADIMG").getAsString();
        // The stored HEADIMG URL must serve exactly the bytes that were picked.
        try (InputStream in = new URL(head).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }
}
