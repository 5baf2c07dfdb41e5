package com.bravavan.sweetpraise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.AdActivity;
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.activity.WebActivity;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.home.TopicCircleActivity;
import com.bravavan.sweetpraise.response.HomeCircleListNewResponse;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed, a post's page, praise and its captcha, comments, praisers, pictures, follows, another user's page, sharing. */
public class FeedJobsTest extends AppTest {

    /** From the launcher to the main screen, past the splash ad, as a user who has seen the guide and the rules. */
    private static MainActivity home() {
        MyPreferences preferences = MyPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setGuide(true);
        preferences.setShowRight(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AdActivity ad = start(AdActivity.class, launch);
        ad.findViewById(R.id.tv_ad_skip).performClick();
        return (MainActivity) next(ad);
    }

    /** Publishes a post as the user through OP 3018 and returns its id. */
    private static String publish(JsonObject user, String topic, String content) {
        String uid = uid(user), token = user.get("TOKEN").getAsString();
        JsonObject reply = call(uid, token, "OP", "3018", "CONTENT", content, "IMG", "post1.png,post2.png", "CID", "1",
                "TOPIC", "#" + topic + "#", "CITY", "深圳市", "TAGS", "", "ATUIDS", "");
        assertEquals(reply.toString(), "200", reply.get("CODE").getAsString());
        return call(uid, token, "OP", "3015", "TYPE", "1", "ROLE", "1", "PAGE", "1")
                .getAsJsonObject("DATA").getAsJsonArray("DATA").get(0).getAsJsonObject().get("DID").getAsString();
    }

    /** Publishes n posts in a new topic, three a user (the daily limit); returns the topic. */
    private static String topicWith(int n) {
        String topic = "话题" + new Random().nextInt(1000000);
        JsonObject user = null;
        for (int i = 0; i < n; i++) {
            user = i % 3 == 0 ? signUp() : user;
            publish(user, topic, topic + "第" + (i + 1) + "条");
        }
        return topic;
    }

    private static JsonObject op(JsonObject user, String... fields) {
        return call(user == null ? null : uid(user), user == null ? null : user.get("TOKEN").getAsString(), fields);
    }

    private static String uid(JsonObject user) {
        return user.get("UID").getAsString();
    }

    /** The row of the list's item at the position (headers counted), scrolled into view. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        settle(50);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The position of the post in a feed, or -1. */
    private static int positionOf(ListView list, String did) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof HomeCircleListNewResponse && did.equals(((HomeCircleListNewResponse) item).DID)) {
                return i;
            }
        }
        return -1;
    }

    /** Rows of a feed or list (headers and footers left out). */
    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps "查看更多" under the list. */
    private static void loadMore(ListView list) {
        ((View) list.findViewById(R.id.tv_xlistview_footer_hint).getParent()).performClick();
    }

    /** Pulls the list down from the top and lets go. */
    private static void pullDown(ListView list) {
        list.setSelection(0);
        settle(50);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 50; y <= 650; y += 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 10, 650, 0));
    }

    /** Taps the link in the text that covers the given words. */
    private static void tapLink(TextView view, String words) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(words);
        text.getSpans(at, at + words.length(), ClickableSpan.class)[0].onClick(view);
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Opens the post's page as the app does from a feed row. */
    private static CommentActivity openPost(String did) {
        CommentActivity page = start(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("did", did));
        waitFor(() -> text(page, R.id.tv_circle_details_head_name).length() > 0);
        settle(300);
        return page;
    }

    @Test
    public void launcherLandsOnTheHomeFeed() {
        String content = "新鲜出炉的动态" + new Random().nextInt(100000);
        String did = publish(signUp(), "今天吃什么", content);
        MainActivity main = home();
        assertTrue(((RadioButton) main.findViewById(R.id.rb_main_home)).isChecked());
        assertEquals("轻赞", text(main, R.id.tv_view_title));
        final ListView feed = main.findViewById(R.id.xlv_home);
        waitFor(() -> positionOf(feed, did) > 0);
        View row = row(feed, 1);
        assertEquals(content, text(row, R.id.tv_adapter_home_comment_content));
        assertEquals("深圳市", text(row, R.id.tv_adapter_home_city));
        assertEquals("赞", text(row, R.id.tv_adapter_home_praise));
    }

    @Test
    public void feedRefreshesAndLoadsTheNextPage() {
        topicWith(21);
        MainActivity main = home();
        final ListView feed = main.findViewById(R.id.xlv_home);
        waitFor(() -> rows(feed) == 20);
        HomeCircleListNewResponse newest = (HomeCircleListNewResponse) feed.getItemAtPosition(1);
        assertTrue(newest.CONTENT.endsWith("第21条"));
        loadMore(feed);
        waitFor(() -> rows(feed) > 20);
        assertTrue(((HomeCircleListNewResponse) feed.getItemAtPosition(21)).CONTENT.endsWith("第1条"));

        op(signUp(), "OP", "3003", "TYPE", "1", "DID", newest.DID);
        assertEquals("0", text(row(feed, 1), R.id.tv_adapter_home_people_agree));
        pullDown(feed);
        waitFor(() -> rows(feed) == 20 && ((HomeCircleListNewResponse) feed.getItemAtPosition(1)).AGREE == 1);
        assertEquals("1", text(row(feed, 1), R.id.tv_adapter_home_people_agree));
    }

    @Test
    public void rewardBannerOpensTheEventPageOrCloses() {
        MainActivity main = home();
        View banner = main.findViewById(R.id.layout_home_reward);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.iv_home_reward).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("活动", intent.getStringExtra("title"));
        WebActivity web = start(WebActivity.class, intent);
        assertEquals("活动", text(web, R.id.tv_view_title));
        assertEquals(intent.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());
        assertTrue(intent.getStringExtra("url").contains("share/appInfo"));

        main.findViewById(R.id.iv_home_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void postPageShowsThePostAndItsTopicFeed() {
        String topic = topicWith(21);
        JsonObject reader = signUp();
        String did = op(reader, "OP", "3031", "TOPIC", topic, "PAGE", "1").getAsJsonArray("DATA").get(0).getAsJsonObject().get("DID").getAsString();
        for (int i = 0; i < 4; i++) {
            op(signUp(), "OP", "3003", "TYPE", "1", "DID", did);
        }
        int shares = op(reader, "OP", "3013", "DID", did).getAsJsonObject("DATA").get("SHARETOTAL").getAsInt();
        CommentActivity page = openPost(did);
        assertEquals("动态详情", text(page, R.id.tv_view_title));
        assertEquals("#" + topic + "#" + topic + "第21条", text(page, R.id.tv_circle_details_head_comment_content));
        assertEquals("4", text(page, R.id.tv_circle_details_head_people_count));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_circle_details_head_head3).getVisibility());
        assertEquals("+ 关注", text(page, R.id.tv_circle_details_head_care));
        assertEquals(shares + 1, op(reader, "OP", "3013", "DID", did).getAsJsonObject("DATA").get("SHARETOTAL").getAsInt());

        tapLink((TextView) page.findViewById(R.id.tv_circle_details_head_comment_content), "#" + topic + "#");
        TopicCircleActivity topicPage = (TopicCircleActivity) next(page);
        assertEquals("#" + topic + "#", text(topicPage, R.id.tv_view_title));
        final ListView list = topicPage.findViewById(R.id.xlv_list);
        waitFor(() -> rows(list) == 20);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_xlistview_footer_hint).getVisibility());
        loadMore(list);
        waitFor(() -> rows(list) == 21);
        assertEquals(View.GONE, list.findViewById(R.id.tv_xlistview_footer_hint).getVisibility());
        list.performItemClick(row(list, 21), 21, 21);
        assertEquals(((HomeCircleListNewResponse) list.getItemAtPosition(21)).DID,
                shadowOf(topicPage).getNextStartedActivity().getStringExtra("did"));
    }
}
