package com.bravavan.sweetpraise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.AdActivity;
import com.bravavan.sweetpraise.activity.ImageCheckActivity;
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.activity.WebActivity;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.home.DiscussActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.home.TopicCircleActivity;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.response.HomeCircleListNewResponse;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.view.SelectImageCodeDialog;
import com.google.gson.JsonObject;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Random;
import java.util.Scanner;

import backend.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed, a post's page, praise and its captcha, comments, praisers, pictures, follows, another user's page, sharing. */
public class FeedJobsTest extends AppTest {

    /** From the launcher to the main screen, past the splash ad, as a user who has seen the guide and the rules. */
    private static MainActivity home() {
        // Set before the launch so the app treats the guide and the rules as already seen, as this
        // method's contract requires.
        MyPreferences preferences = MyPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setGuide(true);
        preferences.setShowRight(true);
        // The manifest's launcher intent only supplies the action and extras: start() builds
        // AdActivity from the class it is given, whatever component the intent names.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AdActivity ad = start(AdActivity.class, launch);
        // Skipping the ad makes it ask for its next activity, which next() then starts; the cast
        // holds only if that activity is MainActivity, and gives null if nothing was asked for.
        ad.findViewById(R.id.tv_ad_skip).performClick();
        return (MainActivity) next(ad);
    }

    /** Publishes a post as the user through OP 3018 and returns its id. */
    private static String publish(JsonObject user, String topic, String content, String... pictures) {
        String uid = uid(user), token = user.get("TOKEN").getAsString();
        // No pictures given means two default names; a single "," argument sends IMG as ","
        // itself, which the sharing test uses for a post without pictures.
        String img = pictures.length == 0 ? "post1.png,post2.png" : String.join(",", pictures);
        // The topic is wrapped in '#' as the app shows topics, e.g. 今天吃什么 is sent as #今天吃什么#; CID,
        // CITY and the empty TAGS and ATUIDS are the same for every post.
        JsonObject reply = call(uid, token, "OP", "3018", "CONTENT", content, "IMG", img, "CID", "1",
                "TOPIC", "#" + topic + "#", "CITY", "深圳市", "TAGS", "", "ATUIDS", "");
        // The whole reply is the assertion message, so a refused publish shows the server's CODE
        // and MSG.
        assertEquals(reply.toString(), "200", reply.get("CODE").getAsString());
        // The id is read back from page 1 of the user's own posts (OP 3015), taking its first
        // entry; this relies on that list being newest first and on nothing else publishing as
        // this user in between.
        return call(uid, token, "OP", "3015", "TYPE", "1", "ROLE", "1", "PAGE", "1")
                .getAsJsonObject("DATA").getAsJsonArray("DATA").get(0).getAsJsonObject().get("DID").getAsString();
    }

    /** Publishes n posts in a new topic, three a user (the daily limit); returns the topic. */
    private static String topicWith(int n) {
        // A random suffix keeps this topic's feed to just these posts, even though the server's
        // data is shared by every test.
        String topic = "话题" + new Random().nextInt(1000000);
        JsonObject user = null;
        for (int i = 0; i < n; i++) {
            // A new user every third post: for n = 21, i = 0, 3, ..., 18 sign up seven users, each
            // publishing three, and the newest post, ending in 第21条, comes from the seventh.
            user = i % 3 == 0 ? signUp() : user;
            publish(user, topic, topic + "第" + (i + 1) + "条");
        }
        return topic;
    }

    private static JsonObject op(JsonObject user, String... fields) {
        // A null user makes an anonymous call, with the empty UID and TOKEN that call() sends for
        // nulls.
        return call(user == null ? null : uid(user), user == null ? null : user.get("TOKEN").getAsString(), fields);
    }

    private static String uid(JsonObject user) {
        return user.get("UID").getAsString();
    }

    /** The row of the list's item at the position (headers counted), scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the item up and the short settle lets the list lay out before
        // reading children.
        list.setSelection(position);
        settle(50);
        // Subtracting the first visible position turns an adapter position into a child index: 0
        // when the item could be scrolled to the top, larger near the end of the list.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The position of the post in a feed, or -1. */
    private static int positionOf(ListView list, String did) {
        // Walks every adapter position, headers included, so the result matches the positions used
        // by row() and performItemClick.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Only HomeCircleListNewResponse items are compared, so header and footer positions
            // never match.
            if (item instanceof HomeCircleListNewResponse && did.equals(((HomeCircleListNewResponse) item).DID)) {
                return i;
            }
        }
        return -1;
    }

    /** Rows of a feed or list (headers and footers left out). */
    private static int rows(ListView list) {
        // For example one header, one footer and 20 posts give a count of 22 and 20 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String toast() {
        // Robolectric resets toasts for each test, so this is null until a toast appears in the
        // current test.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps "查看更多" under the list. */
    private static void loadMore(ListView list) {
        ((View) list.findViewById(R.id.tv_xlistview_footer_hint).getParent()).performClick();
    }

    /** Pulls the list down from the top and lets go. */
    private static void pullDown(ListView list) {
        // The drag begins from the top of the list, settled so the scroll has taken effect first.
        list.setSelection(0);
        settle(50);
        // obtain's second argument is the event time, set here to the y position so time moves on
        // with the finger.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Seven moves at y = 50, 150, ..., 650, then an up at 650: a downward drag of 640 px from
        // the touch point at 10.
        for (int y = 50; y <= 650; y += 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 10, 650, 0));
    }

    /** Taps the link in the text that covers the given words. */
    private static void tapLink(TextView view, String words) {
        // Expects the text to be Spanned with a ClickableSpan over the words; indexOf takes their
        // first occurrence and the first span found there is clicked.
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(words);
        text.getSpans(at, at + words.length(), ClickableSpan.class)[0].onClick(view);
    }

    private static String started(Activity activity) {
        // Reads the class name of the next started activity without starting it, or null; each
        // call consumes one entry from the activity's queue of started intents.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Opens the post's page as the app does from a feed row. */
    private static CommentActivity openPost(String did) {
        // Started directly with the "did" extra, the same extra the feed puts on the intent when a
        // row is clicked.
        CommentActivity page = start(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("did", did));
        // The author's name filling in marks the post details as loaded; the further 300 ms lets
        // the remaining replies and layout settle.
        waitFor(() -> text(page, R.id.tv_circle_details_head_name).length() > 0);
        settle(300);
        return page;
    }

    @Test
    public void launcherLandsOnTheHomeFeed() {
        // A random number makes the content unique, so the row check cannot match an older post.
        String content = "新鲜出炉的动态" + new Random().nextInt(100000);
        String did = publish(signUp(), "今天吃什么", content);
        MainActivity main = home();
        assertTrue(((RadioButton) main.findViewById(R.id.rb_main_home)).isChecked());
        assertEquals("轻赞", text(main, R.id.tv_view_title));
        final ListView feed = main.findViewById(R.id.xlv_home);
        // Position 1 is the first post after the feed's header, where the freshly published post
        // should land.
        waitFor(() -> positionOf(feed, did) == 1);
        View row = row(feed, 1);
        assertEquals(content, text(row, R.id.tv_adapter_home_comment_content));
        assertEquals("深圳市", text(row, R.id.tv_adapter_home_city));
        assertEquals("赞", text(row, R.id.tv_adapter_home_praise));
        // Clicking the row must ask for the post page with the post's id as "did".
        feed.performItemClick(row, 1, 1);
        assertEquals(did, shadowOf(main).getNextStartedActivity().getStringExtra("did"));
    }

    @Test
    public void feedRefreshesAndLoadsTheNextPage() {
        // 21 posts are one full page of 20 plus one, so with these as the newest the second page
        // starts with the topic's first post.
        topicWith(21);
        MainActivity main = home();
        final ListView feed = main.findViewById(R.id.xlv_home);
        waitFor(() -> rows(feed) == 20);
        HomeCircleListNewResponse newest = (HomeCircleListNewResponse) feed.getItemAtPosition(1);
        assertTrue(newest.CONTENT.endsWith("第21条"));
        loadMore(feed);
        waitFor(() -> rows(feed) > 20);
        // Position 21 holds the 21st post: page one covers 第21条 down to 第2条, and 第1条 arrives with
        // the next page.
        assertTrue(((HomeCircleListNewResponse) feed.getItemAtPosition(21)).CONTENT.endsWith("第1条"));
        int loaded = rows(feed);
        // Calling the first fragment's onResume by hand mimics returning to the tab; the newest
        // post must stay at position 1 and the feed must not grow.
        main.getSupportFragmentManager().getFragments().get(0).onResume();
        settle(1000);
        assertTrue(positionOf(feed, newest.DID) == 1 && rows(feed) <= loaded);

        // A praise made behind the app's back, so the row keeps the stale count 0 until a
        // pull-down refresh.
        op(signUp(), "OP", "3003", "TYPE", "1", "DID", newest.DID);
        assertEquals("0", text(row(feed, 1), R.id.tv_adapter_home_people_agree));
        pullDown(feed);
        // The refresh falls back to one page of 20 rows, and the newest item now carries AGREE 1.
        waitFor(() -> rows(feed) == 20 && ((HomeCircleListNewResponse) feed.getItemAtPosition(1)).AGREE == 1);
        assertEquals("1", text(row(feed, 1), R.id.tv_adapter_home_people_agree));
    }

    @Test
    public void rewardBannerOpensTheEventPageOrCloses() {
        MainActivity main = home();
        View banner = main.findViewById(R.id.layout_home_reward);
        // The banner may not be visible right after launch, hence the wait.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.iv_home_reward).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("活动", intent.getStringExtra("title"));
        WebActivity web = start(WebActivity.class, intent);
        assertEquals("活动", text(web, R.id.tv_view_title));
        // The web view's last loaded URL must be exactly the url extra of the intent.
        assertEquals(intent.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());
        assertTrue(intent.getStringExtra("url").contains("share/appInfo"));

        main.findViewById(R.id.iv_home_close).performClick();
        // Closing hides the whole banner layout, not just its image.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void postPageShowsThePostAndItsTopicFeed() {
        String topic = topicWith(21);
        JsonObject reader = signUp();
        // OP 3031 lists the topic's posts; its first entry is taken as the newest, which the
        // content check below expects to be 第21条.
        String did = op(reader, "OP", "3031", "TOPIC", topic, "PAGE", "1").getAsJsonArray("DATA").get(0).getAsJsonObject().get("DID").getAsString();
        // Four different users praise it; the third head image is asserted visible below, which
        // needs at least three praisers.
        for (int i = 0; i < 4; i++) {
            op(signUp(), "OP", "3003", "TYPE", "1", "DID", did);
        }
        // Read before opening the page: the check below expects opening the page to add exactly
        // one to SHARETOTAL.
        int shares = op(reader, "OP", "3013", "DID", did).getAsJsonObject("DATA").get("SHARETOTAL").getAsInt();
        CommentActivity page = openPost(did);
        assertEquals("动态详情", text(page, R.id.tv_view_title));
        // The content view shows the topic tag followed by the text.
        assertEquals("#" + topic + "#" + topic + "第21条", text(page, R.id.tv_circle_details_head_comment_content));
        assertEquals("4", text(page, R.id.tv_circle_details_head_people_count));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_circle_details_head_head3).getVisibility());
        assertEquals("+ 关注", text(page, R.id.tv_circle_details_head_care));
        assertEquals(shares + 1, op(reader, "OP", "3013", "DID", did).getAsJsonObject("DATA").get("SHARETOTAL").getAsInt());
        // Without installWechat() in this test, the share menu ends at the install-the-client
        // toast.
        page.findViewById(R.id.tv_view_title_menu).performClick();
        assertEquals("请先安装微信客户端", toast());

        // The topic tag inside the content is a link; tapping it asks for the topic's page.
        tapLink((TextView) page.findViewById(R.id.tv_circle_details_head_comment_content), "#" + topic + "#");
        TopicCircleActivity topicPage = (TopicCircleActivity) next(page);
        assertEquals("#" + topic + "#", text(topicPage, R.id.tv_view_title));
        final ListView list = topicPage.findViewById(R.id.xlv_list);
        // The topic holds exactly 21 posts: a first page of 20, with the footer hint still
        // offering more.
        waitFor(() -> rows(list) == 20);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_xlistview_footer_hint).getVisibility());
        loadMore(list);
        waitFor(() -> rows(list) == 21);
        // The 21st post comes alone, and the hint disappears once a short page ends the loading.
        assertEquals(View.GONE, list.findViewById(R.id.tv_xlistview_footer_hint).getVisibility());
        // Position 21 is the last row, the topic's oldest post.
        list.performItemClick(row(list, 21), 21, 21);
        assertEquals(((HomeCircleListNewResponse) list.getItemAtPosition(21)).DID,
                shadowOf(topicPage).getNextStartedActivity().getStringExtra("did"));
    }

    @Test
    public void shareMenuOfAPostThatDidNotLoadDoesNothing() {
        String did = publish(signUp(), "今天吃什么", "没加载出来");
        // While OP 3013 is refused the post details never load, so the share menu must neither
        // share nor toast; the checks sit inside the block while the refusal is in force.
        refusing("3013", () -> {
            CommentActivity page = start(CommentActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("did", did));
            settle(300);
            page.findViewById(R.id.tv_view_title_menu).performClick();
            assertEquals(null, toast());
        });
    }

    @Test
    public void praiseCountsForEveryoneAndUnpraiseTakesItBack() {
        String did = publish(signUp(), "今天吃什么", "求点赞");
        MainActivity main = home();
        final ListView feed = main.findViewById(R.id.xlv_home);
        waitFor(() -> positionOf(feed, did) == 1);
        // No account is stored yet, so praising must send the user to the login screen instead.
        row(feed, 1).findViewById(R.id.tv_adapter_home_praise).performClick();
        assertEquals(LoginSetActivity.class.getName(), started(main));

        JsonObject me = signUp();
        useAccount(me);
        // The login stored by useAccount is enough here: the feed is not reopened before the
        // second tap.
        row(feed, 1).findViewById(R.id.tv_adapter_home_praise).performClick();
        waitFor(() -> "点赞成功".equals(toast()));
        assertEquals("1", text(row(feed, 1), R.id.tv_adapter_home_people_agree));
        assertEquals("取消", text(row(feed, 1), R.id.tv_adapter_home_praise));
        // An anonymous OP 3013 confirms the server counted the praise, and a second praise by the
        // same user is refused.
        assertEquals(1, op(null, "OP", "3013", "DID", did).getAsJsonObject("DATA").get("AGREE").getAsInt());
        assertEquals("您已经赞过了", op(me, "OP", "3003", "TYPE", "1", "DID", did).get("MSG").getAsString());

        CommentActivity page = openPost(did);
        assertEquals("1", text(page, R.id.tv_circle_details_head_people_count));
        // The same button on the post page now takes the praise back, since this user has praised.
        page.findViewById(R.id.tv_circle_details_head_praise).performClick();
        waitFor(() -> "取消点赞成功".equals(toast()));
        assertEquals("0", text(page, R.id.tv_circle_details_head_people_count));
        assertEquals("赞", text(page, R.id.tv_circle_details_head_praise));
        assertEquals(0, op(null, "OP", "3013", "DID", did).getAsJsonObject("DATA").get("AGREE").getAsInt());
        assertEquals("您还没有赞过", op(me, "OP", "3003", "TYPE", "0", "DID", did).get("MSG").getAsString());
    }

    @Test
    public void praisingTooOftenAsksForTheImageCode() {
        JsonObject me = signUp();
        String did = publish(signUp(), "今天吃什么", "连赞试试");
        // Five praise and unpraise pairs by the same user put ten OP 3003 calls on record, after
        // which the next praise from the app is expected to meet the image-code check.
        for (int i = 0; i < 5; i++) {
            op(me, "OP", "3003", "TYPE", "1", "DID", did);
            op(me, "OP", "3003", "TYPE", "0", "DID", did);
        }
        useAccount(me);
        CommentActivity page = openPost(did);
        page.findViewById(R.id.tv_circle_details_head_praise).performClick();
        // The dialog only appears after the praise reply comes back, hence the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelectImageCodeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您点赞太频繁了，请输入图形验证码后继续", text(dialog.getWindow().getDecorView(), R.id.tv_dialog_image_code_tip));
        // Same phone-plus-":2" key form as the SMS code lookup in signUp.
        final String key = me.get("PHONE").getAsString() + ":2";
        // The dialog fetches its image on its own; once the key exists its code can be read.
        waitFor(() -> Accounts.CAPTCHA.containsKey(key));
        // An empty input is refused with a toast, and the dialog stays.
        dialog.findViewById(R.id.tv_image_code_submit).performClick();
        assertEquals("请输入图形验证码", toast());
        EditText code = dialog.findViewById(R.id.et_image_code_input);
        // A code the server rejects must leave the dialog open after the error toast.
        code.setText("abcd");
        dialog.findViewById(R.id.tv_image_code_submit).performClick();
        waitFor(() -> "图形验证码错误，请刷新后重试".equals(toast()));
        assertTrue(dialog.isShowing());

        // The change button asks for a new image and code.
        dialog.findViewById(R.id.btn_image_code_change).performClick();
        waitFor(() -> Accounts.CAPTCHA.containsKey(key));
        // Typing the code held by the server lets the submission pass and close the dialog.
        code.setText(Accounts.CAPTCHA.get(key));
        dialog.findViewById(R.id.tv_image_code_submit).performClick();
        waitFor(() -> !dialog.isShowing());
        // With the code accepted, the praise goes through and the count becomes 1.
        page.findViewById(R.id.tv_circle_details_head_praise).performClick();
        waitFor(() -> "点赞成功".equals(toast()));
        assertEquals("1", text(page, R.id.tv_circle_details_head_people_count));
    }

    @Test
    public void commentAndReplyShowInTheListAndTheCount() {
        String did = publish(signUp(), "今天吃什么", "大家说说");
        CommentActivity page = openPost(did);
        // Sending without an account goes to the login screen first.
        page.findViewById(R.id.btn_comment_send).performClick();
        assertEquals(LoginSetActivity.class.getName(), started(page));
        JsonObject me = signUp();
        useAccount(me);
        page.findViewById(R.id.btn_comment_send).performClick();
        // An empty input is refused before anything is sent.
        assertEquals("请输入评论内容", toast());

        EditText input = page.findViewById(R.id.et_comment_content);
        input.setText("拍得真好");
        page.findViewById(R.id.btn_comment_send).performClick();
        waitFor(() -> "评论成功".equals(toast()));
        final ListView list = page.findViewById(R.id.xlv_comment);
        waitFor(() -> rows(list) == 1);
        // The first comment is at position 2; two positions come before it in this list.
        View row = row(list, 2);
        assertEquals("拍得真好", text(row, R.id.tv_adapter_comment_count));
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());
        // Tapping a comment starts a reply by filling the input with a reply prefix and the
        // comment author's name.
        row.performClick();
        // signUp makes an eleven-digit phone, so substring(7) is its last four digits, e.g.
        // 13912345678 gives 赞友5678.
        String name = "赞友" + me.get("PHONE").getAsString().substring(7);
        assertEquals("回复" + name + "：", input.getText().toString());
        // append keeps the reply prefix, so the send is a reply shown in the comment row's inner
        // list rather than as a new row.
        input.append("谢谢");
        page.findViewById(R.id.btn_comment_send).performClick();
        waitFor(() -> ((ListView) row(list, 2).findViewById(R.id.mlv_adapter_comment)).getCount() == 1);
        assertEquals("谢谢", text(row(list, 2), R.id.tv_adapter_comment_son_content));

        MainActivity main = home();
        final ListView feed = main.findViewById(R.id.xlv_home);
        waitFor(() -> positionOf(feed, did) == 1);
        // The discuss count reads 2, the comment and its reply, and tapping it asks for the
        // discussion page.
        row(feed, 1).findViewById(R.id.tv_adapter_home_people_discuss).performClick();
        assertEquals("2", text(row(feed, 1), R.id.tv_adapter_home_people_discuss));
        Activity discuss = next(main);
        assertEquals("评论", text(discuss, R.id.tv_view_title));
        final ListView discussList = discuss.findViewById(R.id.xlv_comment);
        waitFor(() -> rows(discussList) == 1);
    }

    @Test
    public void commentListLoadsTheNextPage() {
        String did = publish(signUp(), "今天吃什么", "楼层测试");
        JsonObject other = signUp();
        // 21 top-level comments (PARENTID 0) by one user; the newest, 第21楼, is listed first.
        for (int i = 1; i <= 21; i++) {
            op(other, "OP", "3004", "DID", did, "CONTENT", "第" + i + "楼", "PARENTID", "0");
        }
        CommentActivity page = openPost(did);
        final ListView list = page.findViewById(R.id.xlv_comment);
        waitFor(() -> rows(list) == 20);
        assertEquals("第21楼", text(row(list, 2), R.id.tv_adapter_comment_count));
        loadMore(list);
        waitFor(() -> rows(list) == 21);
        // Position 22 is the 21st comment, the oldest, brought by the next page, after which the
        // hint is gone.
        assertEquals("第1楼", text(row(list, 22), R.id.tv_adapter_comment_count));
        assertEquals(View.GONE, list.findViewById(R.id.tv_xlistview_footer_hint).getVisibility());
    }

    @Test
    public void discussionLoadsAgainWhenItsErrorIsTapped() {
        String did = publish(signUp(), "今天吃什么", "重试评论");
        op(signUp(), "OP", "3004", "DID", did, "CONTENT", "沙发", "PARENTID", "0");
        // An array holds the activity because the lambda can only capture effectively final
        // locals.
        Activity[] discuss = new Activity[1];
        refusing("3002", () -> {
            discuss[0] = start(DiscussActivity.class, new Intent().putExtra("did", did));
            ViewGroup layout = discuss[0].findViewById(R.id.loadDataLayout);
            // While OP 3002 is refused, the loading layout is waited on until its last child is a
            // TextView, taken as the error view.
            waitFor(() -> layout.getChildAt(layout.getChildCount() - 1) instanceof TextView);
        });
        ViewGroup layout = discuss[0].findViewById(R.id.loadDataLayout);
        // Tapped after the refusal is lifted, so the retry reaches the server and loads the one
        // comment.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        ListView list = discuss[0].findViewById(R.id.xlv_comment);
        waitFor(() -> rows(list) == 1);
    }

    @Test
    public void praiseAComment() {
        String did = publish(signUp(), "今天吃什么", "评论点赞");
        op(signUp(), "OP", "3004", "DID", did, "CONTENT", "沙发", "PARENTID", "0");
        useAccount(signUp());
        CommentActivity page = openPost(did);
        final ListView list = page.findViewById(R.id.xlv_comment);
        waitFor(() -> rows(list) == 1);
        // The agree-count view also acts as the comment's praise button.
        row(list, 2).findViewById(R.id.tv_adapter_comment_agreesum).performClick();
        waitFor(() -> "点赞成功".equals(toast()));
        assertEquals("1", text(row(list, 2), R.id.tv_adapter_comment_agreesum));
        // AGREENUM of the only comment, read through an anonymous OP 3002.
        assertEquals(1, op(null, "OP", "3002", "DID", did).getAsJsonObject("DATA").getAsJsonArray("DATA").get(0).getAsJsonObject().get("AGREENUM").getAsInt());
        row(list, 2).findViewById(R.id.tv_adapter_comment_agreesum).performClick();
        waitFor(() -> "取消点赞成功".equals(toast()));
        assertEquals("0", text(row(list, 2), R.id.tv_adapter_comment_agreesum));
    }

    @Test
    public void deleteOnlyMyOwnComment() {
        String did = publish(signUp(), "今天吃什么", "删评论");
        JsonObject other = signUp(), me = signUp();
        op(other, "OP", "3004", "DID", did, "CONTENT", "别人的", "PARENTID", "0");
        // Mine is posted last, so it is listed first at position 2 and the other user's at 3.
        op(me, "OP", "3004", "DID", did, "CONTENT", "我的", "PARENTID", "0");
        useAccount(me);
        CommentActivity page = openPost(did);
        final ListView list = page.findViewById(R.id.xlv_comment);
        waitFor(() -> rows(list) == 2);
        // A long press on another user's comment must open no dialog.
        row(list, 3).performLongClick();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        row(list, 2).performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除此评论吗？", text(confirm.getWindow().getDecorView(), R.id.tv_confirm_dialog_content));
        confirm.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        waitFor(() -> "删除成功".equals(toast()));
        assertEquals(1, rows(list));
        assertEquals("别人的", text(row(list, 2), R.id.tv_adapter_comment_count));
        String rid = op(null, "OP", "3002", "DID", did).getAsJsonObject("DATA").getAsJsonArray("DATA").get(0).getAsJsonObject().get("RID").getAsString();
        // The only comment left is the other user's, and the server refuses to delete it for me.
        assertEquals("只能删除自己的评论", op(me, "OP", "3016", "RID", rid).get("MSG").getAsString());
    }

    @Test
    public void praiserListFollowsAndOpensTheirPage() {
        String did = publish(signUp(), "今天吃什么", "看看谁赞了");
        JsonObject first = signUp(), last = signUp(), me = signUp();
        // first praises before last; the list below shows last at its top row.
        op(first, "OP", "3003", "TYPE", "1", "DID", did);
        op(last, "OP", "3003", "TYPE", "1", "DID", did);
        useAccount(me);
        CommentActivity page = openPost(did);
        page.findViewById(R.id.fl_praise_list).performClick();
        Activity praisers = next(page);
        assertEquals("赞", text(praisers, R.id.tv_view_title));
        final ListView list = praisers.findViewById(R.id.xlv_list);
        waitFor(() -> rows(list) == 2);
        assertEquals("赞友" + last.get("PHONE").getAsString().substring(7), text(row(list, 1), R.id.tv_adapter_praise_name));
        // The follow control inside the praiser's row.
        row(list, 1).findViewById(R.id.ll_adapter_praise).performClick();
        waitFor(() -> "关注成功".equals(toast()));
        assertEquals(uid(last), op(me, "OP", "2024", "TYPE", "1", "PAGE", "1").getAsJsonObject("DATA").getAsJsonObject("result")
                .getAsJsonArray("DATA").get(0).getAsJsonObject().get("FRIEND_ID").getAsString());
        // Clicking the second row asks for that praiser's page with their id as "uid".
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals(uid(first), shadowOf(praisers).getNextStartedActivity().getStringExtra("uid"));
    }

    /**
     * NATIVE graphics mode gives bitmaps real pixels, needed to decode the saved file and read its
     * colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesFullScreenAndSaveTheOneShown() throws Exception {
        String did = publish(signUp(), "今天吃什么", "五张图", "post1.png", "post2.png", "post3.png", "post4.png", "post5.png");
        CommentActivity page = openPost(did);
        // The carousel is the first child of the header's picture container.
        ViewPager carousel = (ViewPager) ((ViewGroup) page.findViewById(R.id.iv_circle_details_head_pic)).getChildAt(0);
        // Jumps to index 4, the fifth picture, without animation.
        carousel.setCurrentItem(4, false);
        settle(50);
        for (int i = 0; i < carousel.getChildCount(); i++) {
            // Neighbouring pages are laid out as children too; only the child whose left edge
            // equals the scroll offset is the one shown, and only it is clicked.
            if (carousel.getChildAt(i).getLeft() == carousel.getScrollX()) {
                carousel.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(page).getNextStartedActivity();
        // The viewer gets the zero-based index 4 and titles it 5/5, index plus one over the count.
        assertEquals(4, intent.getIntExtra("index", -1));
        Activity pictures = start(ImageCheckActivity.class, intent);
        settle(300);
        assertEquals("5/5", text(pictures, R.id.tv_view_title));
        ((ViewPager) pictures.findViewById(R.id.vp_image_check_viewpager)).setCurrentItem(3);
        settle(300);
        // After moving to index 3 the title reads 4/5.
        assertEquals("4/5", text(pictures, R.id.tv_view_title));

        // The first save must fail because DCIM does not exist yet; making it lets the second save
        // write a file.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        pictures.findViewById(R.id.tv_view_title_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        assertEquals("保存图片失败", toast());
        dcim.mkdirs();
        pictures.findViewById(R.id.tv_view_title_menu).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要保存此图片吗？", text(confirm.getWindow().getDecorView(), R.id.tv_confirm_dialog_content));
        confirm.findViewById(R.id.btn_confirm_dialog_ok).performClick();
        assertEquals("已保存图片至系统相册", toast());
        // Exactly one file: the failed save left nothing behind.
        assertEquals(1, dcim.list().length);
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(new File(dcim, dcim.list()[0])));
        // The centre pixel must lie within a summed channel difference under 20 of the expected
        // colour, allowing small changes from re-encoding.
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // the fourth picture (post4.png) is solid #D62839
        assertTrue(Math.abs(Color.red(pixel) - 0xD6) + Math.abs(Color.green(pixel) - 0x28) + Math.abs(Color.blue(pixel) - 0x39) < 20);
    }

    @Test
    public void followFromThePostShowsOnBothPages() {
        JsonObject author = signUp(), me = signUp();
        String did = publish(author, "今天吃什么", "关注我吧");
        CommentActivity page = openPost(did);
        // Without an account the follow button goes to the login screen.
        page.findViewById(R.id.tv_circle_details_head_care).performClick();
        assertEquals(LoginSetActivity.class.getName(), started(page));
        useAccount(me);
        page.findViewById(R.id.tv_circle_details_head_care).performClick();
        waitFor(() -> "关注成功".equals(toast()));
        assertEquals("已关注", text(page, R.id.tv_circle_details_head_care));

        page.findViewById(R.id.tv_circle_details_head_name).performClick();
        final Activity his = next(page);
        waitFor(() -> text(his, R.id.tv_his_page_name).length() > 0);
        // The counts read follows, fans and praises received: the author now has one fan.
        assertEquals("0 关注    1 粉丝    0 被赞", text(his, R.id.tv_his_page_count));
        assertEquals("已关注", text(his, R.id.tv_his_page_care));
        // My own page: one follow, and no follow button at all.
        final Activity mine = start(HisPageActivity.class, new Intent().putExtra("uid", uid(me)));
        waitFor(() -> text(mine, R.id.tv_his_page_name).length() > 0);
        assertEquals("1 关注    0 粉丝    0 被赞", text(mine, R.id.tv_his_page_count));
        assertEquals(View.GONE, mine.findViewById(R.id.tv_his_page_care).getVisibility());

        // The button on the author's page now unfollows.
        his.findViewById(R.id.tv_his_page_care).performClick();
        waitFor(() -> "取消关注成功".equals(toast()));
        assertEquals("+ 关注", text(his, R.id.tv_his_page_care));
        // OP 3032 on the author must report TOFOCUS 0 after the unfollow, and the server refuses a
        // second unfollow and a self-follow.
        assertEquals("0", op(null, "OP", "3032", "USER_ID", uid(author)).getAsJsonObject("DATA").get("TOFOCUS").getAsString());
        assertEquals("您还没有关注该用户", op(me, "OP", "3006", "TYPE", "0", "USER_ID", uid(author)).get("MSG").getAsString());
        assertEquals("不能关注自己", op(me, "OP", "3006", "TYPE", "1", "USER_ID", uid(me)).get("MSG").getAsString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anotherUsersPageShowsHisPosts() {
        JsonObject author = signUp();
        String older = publish(author, "今天吃什么", "第一条");
        String newer = publish(author, "今天吃什么", "第二条");
        // A praise on the newer post, so the author has one praise received.
        op(signUp(), "OP", "3003", "TYPE", "1", "DID", newer);
        MainActivity main = home();
        final ListView feed = main.findViewById(R.id.xlv_home);
        waitFor(() -> positionOf(feed, newer) == 1);
        row(feed, 1).findViewById(R.id.ci_adapter_home_head).performClick();
        final Activity his = next(main);
        assertEquals("他的主页", text(his, R.id.tv_view_title));
        waitFor(() -> text(his, R.id.tv_his_page_name).length() > 0);
        assertEquals("赞友" + author.get("PHONE").getAsString().substring(7), text(his, R.id.tv_his_page_name));
        assertEquals("0 关注    0 粉丝    1 被赞", text(his, R.id.tv_his_page_count));
        final GridView grid = his.findViewById(R.id.gv_his_page);
        // The grid lists the author's two posts newest first, so index 0 is the praised one and
        // index 1 the older.
        waitFor(() -> grid.getCount() == 2);
        settle(100);
        assertEquals("1", text(grid.getChildAt(0), R.id.tv_adapter_dynamic_agree));
        assertEquals("0", text(grid.getChildAt(1), R.id.tv_adapter_dynamic_agree));
        ImageView cover = grid.getChildAt(0).findViewById(R.id.ri_adapter_dynamic_head);
        // The cover is loaded through Glide; a BitmapDrawable only appears with real bitmaps,
        // hence NATIVE mode on this test.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(older, shadowOf(his).getNextStartedActivity().getStringExtra("did"));
    }

    @Test
    public void sharePostToWeChat() throws Exception {
        // Makes the share SDK see the client installed, so the share goes through.
        installWechat();
        JsonObject me = signUp();
        String did = publish(signUp(), "今天吃什么", "分享给朋友看看");
        useAccount(me);
        MainActivity main = home();
        final ListView feed = main.findViewById(R.id.xlv_home);
        waitFor(() -> positionOf(feed, did) == 1);
        row(feed, 1).findViewById(R.id.iv_adapter_home_share).performClick();
        // Item 0 of the chooser shares to WEIXIN; item 1 shares to WEIXIN_CIRCLE, as the last part
        // checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("分享成功", toast());
        // The last entry of ShareAction.SHARED is the share just made.
        ShareAction shared = ShareAction.SHARED.get(ShareAction.SHARED.size() - 1);
        assertEquals(SHARE_MEDIA.WEIXIN, shared.getPlatform());
        assertEquals("发现有趣内容", shared.getMedia().getTitle());
        assertEquals("分享给朋友看看", shared.getMedia().getDescription());
        // The shared link names both the post and the sharing user.
        assertTrue(shared.getMedia().getUrl().endsWith("share/dynamicInfo?DID=" + did + "&UID=" + uid(me)));
        // Const holds the type and id of the share in progress.
        assertEquals("2", Const.shareType);
        assertEquals(did, Const.shareId);
        // The link itself is fetched, and the page it serves must contain the post's text.
        String html = new Scanner(new URL(shared.getMedia().getUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("分享给朋友看看"));
        // a post without pictures (its IMG "," comes back empty), refreshed into the row that showed the one above
        String bare = publish(signUp(), "今天吃什么", "没有配图", ",");
        // The refresh brings the new post to position 1, into the row that showed the earlier
        // post.
        pullDown(feed);
        waitFor(() -> positionOf(feed, bare) == 1);
        row(feed, 1).findViewById(R.id.iv_adapter_home_share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A null thumb URL shows the row dropped the earlier post's picture instead of reusing it.
        assertNull(ShareAction.SHARED.get(ShareAction.SHARED.size() - 1).getMedia().getThumb().getUrl());

        CommentActivity page = openPost(did);
        page.findViewById(R.id.tv_view_title_menu).performClick();
        // Sharing from the post page's menu to WEIXIN_CIRCLE must also end in the success toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("分享成功", toast());
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, ShareAction.SHARED.get(ShareAction.SHARED.size() - 1).getPlatform());
    }
}
