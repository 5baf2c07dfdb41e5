/*
 * Robolectric tests of the Recommend tab's category grids and of keyword search, driven through
 * the app's screens. Posts and profile changes are made directly with call, then the UI is opened
 * under another account. Cards are found by their content text, which carries a nanoTime suffix so
 * it is unique among posts that share the backend. Tab grids are reached through the ViewPager
 * fragment tag "android:switcher:<pager id>:<index>". Where a test swaps a backend handler, it
 * puts the old one back in a finally block.
 */
package com.bravavan.sweetpraise;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.recommend.RecommendListPBLFragment;
import com.bravavan.sweetpraise.recommend.SearchActivity;
import com.bravavan.sweetpraise.recommend.SearchAllFragment;
import com.bravavan.sweetpraise.recommend.SearchResultActivity;
import com.bravavan.sweetpraise.recommend.SearchUserFragment;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 31 and 32: the Recommend tab's category grids and the keyword search. */
public class RecommendJobsTest extends AppTest {

    /**
     * Posts with a fixed image and topic in the given category, and fails the test unless the
     * reply's CODE is "200".
     */
    private static void publish(JsonObject user, String content, int cid) {
        JsonObject reply = call(user.get("UID").getAsString(), user.get("TOKEN").getAsString(), "OP", "3018",
                "IMG", "post1.png", "TOPIC", "随手拍", "CID", String.valueOf(cid), "CONTENT", content);
        assertEquals("200", reply.get("CODE").getAsString());
    }

    /** The id of the user's newest post. */
    private static String newestPost(JsonObject user) {
        // Reads DATA.DATA of OP 3015 and takes the first row's DID as the newest post.
        JsonObject reply = call(user.get("UID").getAsString(), user.get("TOKEN").getAsString(), "OP", "3015", "TYPE", "1", "ROLE", "1");
        return reply.getAsJsonObject("DATA").getAsJsonArray("DATA").get(0).getAsJsonObject().get("DID").getAsString();
    }

    private static MainActivity openRecommendTab() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.rb_main_recommend).performClick();
        // Waits until the tab group has more than two buttons, so at least one category tab has
        // loaded.
        waitFor(() -> main.findViewById(R.id.rg_friend) != null && ((RadioGroup) main.findViewById(R.id.rg_friend)).getChildCount() > 2);
        return main;
    }

    /** Checks the tab with this name and returns its grid's fragment once the grid shows rows. */
    private static RecommendListPBLFragment tab(MainActivity main, String name) {
        RadioGroup tabs = main.findViewById(R.id.rg_friend);
        int index = 0;
        // The name must be one of the tabs; the loop has no bound of its own.
        while (!((RadioButton) tabs.getChildAt(index)).getText().toString().equals(name)) {
            index++;
        }
        tabs.getChildAt(index).performClick();
        // The button's index is also the pager position used in the fragment's tag.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_friend + ":" + index);
        waitFor(() -> grid(fragment).getAdapter().getItemCount() > 0);
        return (RecommendListPBLFragment) fragment;
    }

    private static RecyclerView grid(Fragment fragment) {
        return fragment.getView().findViewById(R.id.rv_recommend_list);
    }

    /** The card with this text among the cards on screen, or null. */
    private static View card(View list, String content) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            View child = ((android.view.ViewGroup) list).getChildAt(i);
            texts.clear();
            texts(child, texts);
            if (texts.contains(content)) {
                return child;
            }
        }
        return null;
    }

    private static String praises(View card) {
        return ((TextView) card.findViewById(R.id.tv_adapter_home_pbl_agree)).getText().toString();
    }

    @Test
    public void browsesACategoryPraisesRefreshesAndOpensAPost() {
        JsonObject author = signUp();
        String content = "两只猫" + System.nanoTime();
        // Published with CID 3, which the test then finds under the 萌宠 tab and not under the first
        // tab.
        publish(author, content, 3);
        useAccount(signUp());
        MainActivity main = openRecommendTab();
        RadioGroup tabs = main.findViewById(R.id.rg_friend);
        assertEquals("推荐", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("热门广场", ((RadioButton) tabs.getChildAt(1)).getText().toString());
        assertEquals("美食", ((RadioButton) tabs.getChildAt(2)).getText().toString());
        // Gives the first tab a second to load before checking that the post is absent there.
        settle(1000);
        assertEquals(null, card(grid(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_friend + ":0")), content));

        RecommendListPBLFragment pets = tab(main, "萌宠");
        RecyclerView grid = grid(pets);
        View card = card(grid, content);
        assertEquals("0", praises(card));
        // Praising toggles the count from 0 to 1 with a toast. A refresh keeps the 1, and a second
        // tap takes it back to 0.
        card.findViewById(R.id.tv_adapter_home_pbl_agree).performClick();
        waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", praises(card(grid, content)));

        String newer = "纸箱" + System.nanoTime();
        publish(author, newer, 3);
        // Refresh is called on the fragment directly; the newer post must then show up.
        pets.onRefresh();
        waitFor(() -> card(grid, newer) != null);
        assertEquals("1", praises(card(grid, content)));
        card(grid, content).findViewById(R.id.tv_adapter_home_pbl_agree).performClick();
        waitFor(() -> "取消点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", praises(card(grid, content)));

        card(grid, newer).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        // The newer post was published last, so its id is the author's newest post.
        assertEquals(newestPost(author), intent.getStringExtra("did"));
    }

    @Test
    public void hotTabRanksByPraiseAndPagesToTheEnd() {
        for (int i = 0; i < 7; i++) {
            JsonObject user = signUp();
            for (int j = 0; j < 3; j++) {
                publish(user, "第" + i + "-" + j + "条", 5);
            }
        }
        // Counts every hot post with one page of size 100000, asked with no account.
        int total = call(null, null, "OP", "3009", "ISHOT", "1", "CID", "-2", "PAGE", "1", "PAGESIZE", "100000")
                .getAsJsonObject("DATA").getAsJsonArray("DATA").size();
        MainActivity main = openRecommendTab();
        RecyclerView grid = grid(tab(main, "热门广场"));
        // The first page holds 20 cards, and the laid-out cards must have non-increasing praise
        // counts.
        assertEquals(20, grid.getAdapter().getItemCount());
        int last = Integer.MAX_VALUE;
        for (int i = 0; i < grid.getChildCount(); i++) {
            int count = Integer.parseInt(praises(grid.getChildAt(i)));
            assertTrue(count <= last);
            last = count;
        }
        // Each scroll to the bottom must load more cards, until the grid holds the full total.
        while (grid.getAdapter().getItemCount() < total) {
            int before = grid.getAdapter().getItemCount();
            grid.scrollBy(0, 1000000);
            waitFor(() -> grid.getAdapter().getItemCount() > before);
        }
        // two bounces at the end ask at most for the one empty page that tells the end
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        Backend.Op[] served = new Backend.Op[1];
        // served[0] holds the handler op() replaced; the wrapper records each PAGE asked and
        // passes the request to it. The list is synchronized because the handler may add from a
        // thread other than the test's.
        served[0] = Backend.op("3009", req -> {
            asked.add(req.param("PAGE"));
            return served[0].handle(req);
        });
        try {
            for (int i = 0; i < 2; i++) {
                grid.scrollBy(0, -100);
                grid.scrollBy(0, 1000000);
                settle(300);
            }
        } finally {
            Backend.op("3009", served[0]);
        }
        // Bouncing at the end twice may ask for at most one more page, and it adds no cards.
        assertTrue(asked.toString(), asked.size() <= 1);
        assertEquals(total, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void tappingTheFormerTabAfterASwipeTurnsThePagerBack() {
        MainActivity main = openRecommendTab();
        RadioGroup tabs = main.findViewById(R.id.rg_friend);
        ViewPager pager = main.findViewById(R.id.vp_friend);
        pager.setCurrentItem(2);
        // Moving the pager to position 2 checks the button whose id is 2, so button ids equal
        // their positions.
        assertEquals(2, tabs.getCheckedRadioButtonId());
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    private static View row(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // Null until the list is in the layout; otherwise the first row after the headers.
        return list == null ? null : list.getChildAt(list.getHeaderViewsCount());
    }

    @Test
    public void searchesUsersAndPostsFollowsAndKeepsItsHistory() {
        String key = "搜" + System.nanoTime();
        JsonObject found = signUp();
        // OP 2006 renames the found user to the key plus "君", so the key matches both the user and
        // the post.
        call(found.get("UID").getAsString(), found.get("TOKEN").getAsString(), "OP", "2006", "NAME", key + "君");
        publish(found, "今天" + key + "的晚饭", 1);
        useAccount(signUp());
        MainActivity main = openRecommendTab();
        main.findViewById(R.id.layout_recommend_search).performClick();
        // Built through a controller so the search screen can be cycled later to show its history.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SearchActivity search = controller.get();
        ((EditText) search.findViewById(R.id.et_search_input)).setText(key);
        ((EditText) search.findViewById(R.id.et_search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultActivity result = (SearchResultActivity) next(search);
        assertEquals(key, ((EditText) result.findViewById(R.id.et_search_result_input)).getText().toString());

        waitFor(() -> row(result, R.id.mlv_search_result_user) != null);
        List<String> texts = new ArrayList<>();
        texts(result.findViewById(R.id.layout_search_result), texts);
        // The result page shows the name, "未知" followed by an ideographic space, the follow label,
        // and the post text.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(key + "君", "未知\u3000", "关注", "今天" + key + "的晚饭")));
        TextView care = row(result, R.id.mlv_search_result_user).findViewById(R.id.tv_adapter_search_user_care);
        // Following toasts, and the row then reads 已关注; the users tab shows the same state.
        care.performClick();
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已关注", ((TextView) row(result, R.id.mlv_search_result_user).findViewById(R.id.tv_adapter_search_user_care)).getText().toString());

        result.findViewById(R.id.tv_search_sll_user).performClick();
        waitFor(() -> row(result, R.id.lv_list_data) != null);
        assertEquals("已关注", ((TextView) row(result, R.id.lv_list_data).findViewById(R.id.tv_adapter_search_user_care)).getText().toString());
        ListView users = result.findViewById(R.id.lv_list_data);
        // The item position includes the headers, so it points at the first user, which opens that
        // user's page.
        users.performItemClick(null, users.getHeaderViewsCount(), 0);
        Intent intent = shadowOf(result).getNextStartedActivity();
        assertEquals(HisPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(found.get("UID").getAsString(), intent.getStringExtra("uid"));

        result.findViewById(R.id.tv_search_sll_circle).performClick();
        waitFor(() -> result.findViewById(R.id.rv_recommend_list) != null
                && ((RecyclerView) result.findViewById(R.id.rv_recommend_list)).getChildCount() == 1);
        RecyclerView posts = result.findViewById(R.id.rv_recommend_list);
        posts.getChildAt(0).performClick();
        intent = shadowOf(result).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(newestPost(found), intent.getStringExtra("did"));

        Activity again = result;
        // Each new search is made from the result screen the previous one opened.
        for (String more : new String[]{key + "b", key + "c"}) {
            ((EditText) again.findViewById(R.id.et_search_result_input)).setText(more);
            ((EditText) again.findViewById(R.id.et_search_result_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            again = next(again);
        }
        controller.pause().stop().restart().start().resume();
        texts.clear();
        texts(search.findViewById(R.id.lbl_search_history), texts);
        // History is shown newest first.
        assertEquals(java.util.Arrays.asList(key + "c", key + "b", key), texts);
        ((android.view.ViewGroup) search.findViewById(R.id.lbl_search_history)).getChildAt(2).performClick();
        // Tapping a history entry starts a search for it. In the stored JSON that entry moves to
        // the end, giving [b, c, key].
        assertEquals(key, shadowOf(search).getNextStartedActivity().getStringExtra("key"));
        assertEquals(new Gson().toJson(java.util.Arrays.asList(key + "b", key + "c", key)),
                MyPreferences.getInstance(RuntimeEnvironment.getApplication()).getHomeHistory());
        search.findViewById(R.id.iv_search_clear).performClick();
        // Confirming the clear dialog hides the history and stores an empty list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_dialog_ok).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.lbl_search_history).getVisibility());
        assertEquals("[]", MyPreferences.getInstance(RuntimeEnvironment.getApplication()).getHomeHistory());
    }

    @Test
    public void aKeywordWithoutMatchesAndAnEmptyOneShowTheEmptyMessages() {
        // An unmatched keyword and an empty one must both show the two empty messages on every
        // tab, and the user list must hold only its headers and footers.
        for (String key : new String[]{"无此" + System.nanoTime(), ""}) {
            SearchResultActivity result = start(SearchResultActivity.class, new Intent().putExtra("key", key));
            waitFor(() -> result.findViewById(R.id.empty2).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, result.findViewById(R.id.empty).getVisibility());
            List<String> texts = new ArrayList<>();
            texts(result.findViewById(R.id.layout_search_result), texts);
            assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("暂无相关用户", "暂无相关动态")));
            result.findViewById(R.id.tv_search_sll_user).performClick();
            settle(300);
            result.findViewById(R.id.tv_search_sll_circle).performClick();
            waitFor(() -> result.findViewById(R.id.srl_recommend) != null
                    && ((View) result.findViewById(R.id.srl_recommend).getParent()).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
            ListView users = result.findViewById(R.id.lv_list_data);
            assertEquals(View.VISIBLE, ((View) users.getParent()).findViewById(R.id.empty).getVisibility());
            assertEquals(users.getHeaderViewsCount() + users.getFooterViewsCount(), users.getCount());
        }
    }

    @Test
    public void aNewSearchARecreatedScreenAndAFailedRefreshKeepTheResultsWorking() {
        String key = "再搜" + System.nanoTime();
        JsonObject found = signUp();
        call(found.get("UID").getAsString(), found.get("TOKEN").getAsString(), "OP", "2006", "NAME", key + "君");
        ActivityController<SearchResultActivity> first = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent().putExtra("key", "甲")).setup();
        EditText input = first.get().findViewById(R.id.et_search_result_input);
        input.setText(key);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ActivityController<SearchResultActivity> second = Robolectric.buildActivity(SearchResultActivity.class,
                shadowOf(first.get()).getNextStartedActivity()).setup();
        // The first result screen is destroyed once the second, built from the intent it started,
        // is up.
        first.pause().stop().destroy();
        second.get().findViewById(R.id.tv_search_sll_user).performClick();
        assertTrue(second.get().rbUser.isChecked());

        // After recreation, exactly one all-results fragment is hidden and one user fragment is
        // shown, so the checked tab survives.
        second.recreate();
        SearchResultActivity result = second.get();
        List<Fragment> fragments = result.getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.stream().filter(f -> f instanceof SearchAllFragment && f.isHidden()).count());
        assertEquals(1, fragments.stream().filter(f -> f instanceof SearchUserFragment && !f.isHidden()).count());

        waitFor(() -> row(result, R.id.lv_list_data) != null);
        ListView users = result.findViewById(R.id.lv_list_data);
        TextView header = users.findViewById(R.id.tv_xlistview_header_hint);
        refusing("3010", () -> {
            // A drag from y 10 down to 650 in steps of 100 pulls the list to refresh while OP 3010
            // is refused. The header hint must return to its pull-to-refresh text afterwards.
            users.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            for (int y = 50; y <= 650; y += 100) {
                users.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 10, y, 0));
            }
            users.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 10, 650, 0));
            waitFor(() -> ((View) users.getParent()).getVisibility() == View.GONE);
        });
        assertEquals("下拉刷新", header.getText().toString());
    }
}
