/*
 * Robolectric tests for the Messages tab and the screens it opens. Each test signs up fresh users
 * and sets up server state with request calls. It then drives the UI and checks what the lists
 * show, which activity each tap starts and what the server holds afterwards. The helpers chain
 * together: as sends a request for a user, publish builds on as, msgTab signs in and waits for the
 * tab's list, open taps an entry and returns the next screen, and row polls a ListView for a
 * matching row. Post and comment texts carry a System.nanoTime suffix so a row can be matched to
 * this run's data.
 */
package com.bravavan.sweetpraise;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.msg.IMMsgActivity;
import com.bravavan.sweetpraise.msg.MsgDetailsActivity;
import com.bravavan.sweetpraise.msg.MsgDiscussActivity;
import com.bravavan.sweetpraise.msg.MsgDiscussAllFragment;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Seed;
import cn.jpush.im.android.api.JMessageClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 33 to 37: the Messages tab, its lists of praises, @-mentions, comments and system messages, and the IM list. */
@Config(qualifiers = "w360dp-h1600dp")
public class MessageJobsTest extends AppTest {

    /**
     * Sends the given key/value fields with the user's UID and TOKEN. The test fails, with the
     * whole reply as its message, unless CODE is "200", so callers read DATA without further
     * checks.
     */
    private static JsonObject as(JsonObject user, String... fields) {
        JsonObject reply = call(user.get("UID").getAsString(), user.get("TOKEN").getAsString(), fields);
        assertEquals(reply.toString(), "200", reply.get("CODE").getAsString());
        return reply;
    }

    /** Publishes a post as the user and returns its id. */
    private static String publish(JsonObject user, String content, String atUids) {
        as(user, "OP", "3018", "IMG", "post1.png", "TOPIC", "随手拍", "CID", "5", "CONTENT", content, "ATUIDS", atUids);
        // Takes the DID at index 0 of DATA.DATA in the second reply, so this relies on the post
        // just published coming first in that list.
        return as(user, "OP", "3015", "TYPE", "1", "ROLE", "1").getAsJsonObject("DATA").getAsJsonArray("DATA")
                .get(0).getAsJsonObject().get("DID").getAsString();
    }

    /** Logs the user in, opens the Messages tab and waits for its system messages. */
    private static MainActivity msgTab(JsonObject user) {
        useAccount(user);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.rb_main_msg).performClick();
        // The list view is looked up by id only after the tab is clicked, so the wait lets it
        // appear before row searches it.
        waitFor(() -> main.findViewById(R.id.xlv_msg) != null);
        // Waiting for the 社区公约 row means that at least this system message has loaded before a
        // caller uses the tab.
        row(main.findViewById(R.id.xlv_msg), R.id.xlv_msg, "社区公约");
        return main;
    }

    /** Taps the entry on the Messages tab and starts the screen it opens. */
    private static Activity open(MainActivity main, int entry) {
        main.findViewById(entry).performClick();
        return next(main);
    }

    /**
     * Fills a fresh list through texts on each call, so repeated calls see the view's current
     * contents rather than an earlier snapshot.
     */
    private static List<String> rows(View list) {
        List<String> texts = new ArrayList<>();
        texts(list, texts);
        return texts;
    }

    /** Waits until the list shows a row holding the text; returns that row. */
    private static View row(View root, int listId, String text) {
        ListView list = root.findViewById(listId);
        // A one-element array lets the lambda hand back the matching row, because a lambda can
        // only capture effectively final locals.
        View[] found = new View[1];
        waitFor(() -> {
            // Starting at getHeaderViewsCount skips header rows. Only child views currently
            // attached to the list are searched.
            for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
                if (rows(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Takes the next activity started from the screen and formats it as short class name, a colon,
     * then the string extra. The regex strips everything up to the last dot, so
     * .home.CommentActivity with extra d1 gives CommentActivity:d1.
     */
    private static String started(Activity from, String extra) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + ":" + intent.getStringExtra(extra);
    }

    @Test
    public void showsWhoPraisedMyPosts() {
        JsonObject me = signUp(), other = signUp();
        String content = "晚霞" + System.nanoTime();
        String did = publish(me, content, "");
        // The other user acts on the post through a request, so the screen under test only has to
        // show the result.
        as(other, "OP", "3003", "TYPE", "1", "DID", did);
        Activity agree = open(msgTab(me), R.id.tv_msg_agree);
        View row = row(agree.getWindow().getDecorView(), R.id.xlv_msg_agree, content);
        assertTrue(rows(row).contains(other.get("NAME").getAsString()));
        row.findViewById(R.id.ci_adapter_msg_agree_head).performClick();
        // Each started call consumes the next started intent, so the head tap and the tocomment
        // tap must be checked in this order.
        assertEquals("HisPageActivity:" + other.get("UID").getAsString(), started(agree, "uid"));
        row.findViewById(R.id.ll_adapter_msg_agree_tocomment).performClick();
        assertEquals("CommentActivity:" + did, started(agree, "did"));
    }

    @Test
    public void showsPostsThatMentionMeAndPraisesAndCommentsOnThem() {
        JsonObject me = signUp(), other = signUp();
        // Embeds me's UID between !! and # and also passes it as ATUIDS. The expected display text
        // below replaces that marker with @ and me's name, so 和!!42#去爬山 becomes 和@Name去爬山 followed
        // by the suffix.
        String content = "和!!" + me.get("UID").getAsString() + "#去爬山" + System.nanoTime();
        String did = publish(other, content, me.get("UID").getAsString());
        Activity atMe = open(msgTab(me), R.id.tv_msg_atme);
        String shown = content.replace("!!" + me.get("UID").getAsString() + "#", "@" + me.get("NAME").getAsString());
        View row = row(atMe.getWindow().getDecorView(), R.id.xlv_msg_atme, shown);
        assertTrue(rows(row).contains(other.get("NAME").getAsString()));
        row.findViewById(R.id.tv_adapter_msg_atme_agree).performClick();
        waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        row.findViewById(R.id.ll_adapter_msg_atme_discuss).performClick();
        // Both ids are looked up inside the latest dialog, which is the compose dialog opened by
        // the discuss tap.
        TextView input = ShadowDialog.getLatestDialog().findViewById(R.id.ed_dialog_tree_compose_content);
        input.setText("一起去");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_discuss_compose_btn).performClick();
        waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // Searches for the row again instead of reusing the old view, since the list may have been
        // rebuilt after the comment. The count must then read (1).
        assertEquals("(1)", ((TextView) row(atMe.getWindow().getDecorView(), R.id.xlv_msg_atme, shown)
                .findViewById(R.id.tv_adapter_msg_atme_commentsum)).getText().toString());
        // Reading the post back from the server confirms both actions landed: AGREE is 1 and the
        // comment text is first in COMMONTS.
        JsonObject post = as(me, "OP", "3013", "DID", did).getAsJsonObject("DATA");
        assertEquals(1, post.get("AGREE").getAsInt());
        assertEquals("一起去", post.getAsJsonArray("COMMONTS").get(0).getAsJsonObject().get("CONTENT").getAsString());
    }

    @Test
    public void readsCommentsOnMyPostsAllFollowedAndMine() {
        JsonObject me = signUp(), friend = signUp(), stranger = signUp();
        String mine = publish(me, "新家" + System.nanoTime(), "");
        String theirs = publish(friend, "旧居" + System.nanoTime(), "");
        // me follows friend but not stranger, which sets up the difference the followed-people tab
        // must show.
        as(me, "OP", "3006", "TYPE", "1", "USER_ID", friend.get("UID").getAsString());
        as(friend, "OP", "3004", "DID", mine, "CONTENT", "真漂亮");
        as(stranger, "OP", "3004", "DID", mine, "CONTENT", "路过");
        as(me, "OP", "3004", "DID", theirs, "CONTENT", "怀念");
        Activity discuss = open(msgTab(me), R.id.tv_msg_discuss);
        View root = discuss.getWindow().getDecorView();
        // The default tab lists comments on my post from anyone, so both 路过 and 真漂亮 appear. My own
        // comment on the friend's post, 怀念, must not.
        row(root, R.id.xlv_msg_discuss, "路过");
        View row = row(root, R.id.xlv_msg_discuss, "真漂亮");
        assertFalse(rows(root).contains("怀念"));
        row.findViewById(R.id.ll_adapter_msg_discuss_color1).performClick();
        Intent intent = shadowOf(discuss).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mine, intent.getStringExtra("did"));
        // The intent must carry the post id and commentNow set to true.
        assertTrue(intent.getBooleanExtra("commentNow", false));

        TextView title = discuss.findViewById(R.id.tv_view_title);
        // Parallel arrays indexed by tab. items[i] is the popup entry tapped, tabs[i] is the title
        // it must set, shown[i] must be listed and hidden[i] must not. For followed people,
        // friend's 真漂亮 shows and stranger's 路过 does not. For mine, 怀念 shows and 真漂亮 does not.
        String[] tabs = {"关注人的", "我发出的"};
        String[] shown = {"真漂亮", "怀念"};
        String[] hidden = {"路过", "真漂亮"};
        int[] items = {R.id.tv_file_add_focu, R.id.tv_file_add_me};
        for (int i = 0; i < 2; i++) {
            title.performClick();
            // The title tap opens a PopupWindow. The application shadow returns the latest one, so
            // each pass works on the popup it just opened.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(items[i]).performClick();
            assertEquals(tabs[i], title.getText().toString());
            settle(100);
            View visible = null;
            // Switching tabs hides fragments rather than removing them, so the view kept is that
            // of the last fragment that is not hidden.
            for (android.support.v4.app.Fragment fragment : ((android.support.v4.app.FragmentActivity) discuss).getSupportFragmentManager().getFragments()) {
                visible = fragment.isHidden() ? visible : fragment.getView();
            }
            row(visible, R.id.xlv_msg_discuss, shown[i]);
            assertFalse(rows(visible).contains(hidden[i]));
        }
    }

    @Test
    public void readsOpensAndDeletesSystemMessages() {
        MainActivity main = msgTab(signUp());
        View list = main.findViewById(R.id.xlv_msg);
        row(list, R.id.xlv_msg, "社区公约");
        row(list, R.id.xlv_msg, "欢迎加入").findViewById(R.id.ll_adapter_msg_item).performClick();
        MsgDetailsActivity details = (MsgDetailsActivity) next(main);
        waitFor(() -> "欢迎加入".equals(((TextView) details.findViewById(R.id.tv_msg_details_title)).getText().toString()));
        assertTrue(((TextView) details.findViewById(R.id.tv_msg_details_content)).getText().toString().startsWith("欢迎来到这里"));

        row(list, R.id.xlv_msg, "社区公约").findViewById(R.id.ll_adapter_msg_item).performLongClick();
        // Confirming the delete on 社区公约 must be refused with a toast, and that row stays in the
        // list.
        assertEquals("确定要删除此消息吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_dialog_content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        waitFor(() -> "系统公告不能删除".equals(ShadowToast.getTextOfLatestToast()));
        View item = row(list, R.id.xlv_msg, "欢迎加入").findViewById(R.id.ll_adapter_msg_item);
        // Builds a one-second press from raw ACTION_DOWN and ACTION_UP events, with settle in
        // between, instead of using performLongClick. The null check that follows shows the press
        // did not also open the details screen.
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle(1000);
        item.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        settle(100);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The dialog opened by the held press is confirmed, and 欢迎加入 must then disappear while
        // 社区公约 remains.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        settle(100);
        assertTrue(rows(list).contains("社区公约"));
        assertFalse(rows(list).contains("欢迎加入"));
    }

    @Test
    public void aWalletMessageOpensTheDataTabOfTheMainScreenShownNow() {
        // TOPOSITION is set to 2 only around signUp and reset to 0 in finally, even if signUp
        // throws. Later sign-ups in other tests then see 0 again.
        JsonObject welcome = Seed.object("systemMessages").getAsJsonObject("welcome");
        welcome.addProperty("TOPOSITION", "2");
        JsonObject me;
        try {
            me = signUp();
        } finally {
            welcome.addProperty("TOPOSITION", "0");
        }
        useAccount(me);
        // the main screen of before a new sign-in goes only after the new one has come
        ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        before.get().findViewById(R.id.rb_main_mine).performClick();
        MainActivity now = msgTab(me);
        // now visits Mine and returns to Messages, so both tabs have been shown once before the
        // message is tapped.
        now.findViewById(R.id.rb_main_mine).performClick();
        settle(100);
        now.findViewById(R.id.rb_main_msg).performClick();
        before.pause().stop().destroy();
        row(now.findViewById(R.id.xlv_msg), R.id.xlv_msg, "欢迎加入").findViewById(R.id.ll_adapter_msg_item).performClick();
        settle(200);
        // With TOPOSITION 2, the tap must leave now on its Mine tab with the data button checked.
        assertTrue(((RadioButton) now.findViewById(R.id.rb_main_mine)).isChecked());
        assertTrue(((RadioButton) now.findViewById(R.id.rb_mine_data)).isChecked());
    }

    @Test
    public void listsAConversationOnceAMessageArrives() {
        JsonObject me = signUp();
        useAccount(me);
        // The password is stored before LoginSetActivity starts. The assertion then checks the IM
        // client is signed in under me's UID.
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setPassword("123456");
        start(LoginSetActivity.class, new Intent());
        assertEquals(me.get("UID").getAsString(), JMessageClient.getMyInfo().getUserName());
        Activity im = open(msgTab(me), R.id.tv_msg_im);
        settle(100);
        // The empty view shows while there are no conversations. A delivered message must hide it
        // and add a row with the sender and the text.
        assertEquals(View.VISIBLE, im.findViewById(R.id.empty).getVisibility());
        JMessageClient.deliverMessage("阿木", "周末一起骑车吗");
        settle(100);
        assertEquals(View.GONE, im.findViewById(R.id.empty).getVisibility());
        View row = row(im.getWindow().getDecorView(), R.id.lv_conversation_list, "阿木");
        assertTrue(rows(row).contains("周末一起骑车吗"));
    }

    @Test
    public void aNewAccountsListsAreEmpty() {
        MainActivity main = msgTab(signUp());
        // Each entry is opened from the same main screen. For a fresh account, every one of the
        // three lists must show its empty view.
        for (int entry : new int[]{R.id.tv_msg_agree, R.id.tv_msg_atme, R.id.tv_msg_discuss}) {
            Activity screen = open(main, entry);
            // findViewById is checked for null first, so the wait keeps polling until the view
            // exists instead of throwing.
            waitFor(() -> screen.findViewById(R.id.empty) != null && screen.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void recreatedScreensKeepOneFragmentPerTab() {
        useAccount(signUp());
        // After recreate there must be exactly one fragment, and it must be visible, so the
        // rebuild does not add a second copy.
        List<Fragment> im = Robolectric.buildActivity(IMMsgActivity.class, new Intent()).setup().recreate().get()
                .getSupportFragmentManager().getFragments();
        assertEquals(1, im.size());
        assertTrue(im.get(0).isVisible());

        ActivityController<MsgDiscussActivity> controller = Robolectric.buildActivity(MsgDiscussActivity.class, new Intent()).setup();
        controller.get().findViewById(R.id.tv_view_title).performClick();
        // 我发出的 is chosen before recreate. The rebuilt screen must still hold exactly two
        // fragments, with the all-comments fragment first and visible and the other hidden.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_file_add_me).performClick();
        List<Fragment> discuss = controller.recreate().get().getSupportFragmentManager().getFragments();
        assertEquals(2, discuss.size());
        assertEquals(MsgDiscussAllFragment.class, discuss.get(0).getClass());
        assertTrue(discuss.get(0).isVisible());
        assertTrue(discuss.get(1).isHidden());
    }
}
