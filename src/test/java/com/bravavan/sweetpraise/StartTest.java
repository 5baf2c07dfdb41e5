/*
 * Tests the launch path: AdActivity as the manifest launcher, its countdown and skip, the
 * fallbacks to WelcomeActivity, the guide on first start, the agreement dialog, and fragment reuse
 * on a recreated main screen. Each test reads what an activity opened through started(), which
 * takes the next started intent from the activity's shadow. Tests that set the guide flag in
 * MyPreferences to true go past the guide screen. The two tests that edit the Seed banners put
 * them back in finally, so later tests read the same banners.
 */
package com.bravavan.sweetpraise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.bravavan.sweetpraise.activity.AdActivity;
import com.bravavan.sweetpraise.activity.GuideActivity;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.activity.WelcomeActivity;
import com.bravavan.sweetpraise.home.HomeFragment;
import com.bravavan.sweetpraise.mine.MineFragment;
import com.bravavan.sweetpraise.mine.MyDynamicListFragment;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import backend.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start path: launcher, splash ad, guide, welcome, main screen. */
public class StartTest extends AppTest {

    /**
     * Asserts that the manifest's launcher is AdActivity before starting it with that same intent,
     * so a change of launcher fails here rather than later in a test.
     */
    private AdActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(AdActivity.class.getName(), launch.getComponent().getClassName());
        return start(AdActivity.class, launch);
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each call yields the next started
     * activity or null once none is left.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void adCountsDownThenOpensMain() {
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setGuide(true);
        AdActivity activity = launch();
        final TextView time = activity.findViewById(R.id.tv_ad_time);
        // Waiting for "03" proves the countdown is running; the null right after shows that
        // nothing opens before it ends.
        waitFor(() -> "03".equals(time.getText().toString()));
        assertNull(started(activity));
        // The ad finishes only when the countdown ends, and by then the counter must read "00" and
        // MainActivity must have been started.
        waitFor(() -> activity.isFinishing());
        assertEquals("00", time.getText().toString());
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void skipOpensMainAtOnce() {
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setGuide(true);
        AdActivity activity = launch();
        activity.findViewById(R.id.tv_ad_skip).performClick();
        assertEquals(MainActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringTheCountdownOpensNothingLater() {
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setGuide(true);
        // The activity is built through a controller rather than launch(), so the test itself can
        // drive pause, stop and destroy after the back press.
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, new Intent()).setup();
        AdActivity activity = controller.get();
        waitFor(() -> "02".equals(((TextView) activity.findViewById(R.id.tv_ad_time)).getText().toString()));
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // Settling 3500 ms after "02" covers the rest of the countdown, so a timer still running
        // would have started an activity by now.
        settle(3500);
        assertNull(started(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAdPictureThatFailsToLoadGoesOnThroughWelcome() {
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setGuide(true);
        JsonObject ad = Seed.array("banners").get(0).getAsJsonObject();
        // Pointing the first banner at an image that does not exist makes the ad picture fail to
        // load; finally sets it back to "ad1.png".
        ad.addProperty("IMG", "missing.png");
        try {
            AdActivity activity = launch();
            waitFor(() -> activity.isFinishing());
            assertEquals(WelcomeActivity.class.getName(), started(activity));
        } finally {
            ad.addProperty("IMG", "ad1.png");
        }
    }

    @Test
    public void aRecreatedMainScreenKeepsOneFragmentOfEachTab() {
        useAccount(signUp());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        controller.get().findViewById(R.id.rb_main_mine).performClick();
        settle(100);
        // Recreate comes after switching to the Mine tab, so the restored manager already holds
        // both tabs' fragments. HashSet.add returns false on a second fragment of one class, and
        // the failure message names that class.
        MainActivity main = controller.recreate().get();
        Set<Class<?>> kinds = new HashSet<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            assertTrue(fragment.getClass().getSimpleName(), kinds.add(fragment.getClass()));
        }
        assertTrue(kinds.containsAll(Arrays.asList(HomeFragment.class, MineFragment.class, MyDynamicListFragment.class)));
    }

    @Test
    public void withoutAnAdGoesOnThroughWelcome() {
        MyPreferences.getInstance(RuntimeEnvironment.getApplication()).setGuide(true);
        JsonArray banners = Seed.array("banners");
        JsonArray saved = banners.deepCopy();
        // Walks from the end so that removing index i never shifts the rows still to be checked;
        // every banner whose TYPE is "1" is dropped.
        for (int i = banners.size() - 1; i >= 0; i--) {
            if (banners.get(i).getAsJsonObject().get("TYPE").getAsString().equals("1")) {
                banners.remove(i);
            }
        }
        try {
            AdActivity activity = launch();
            waitFor(() -> activity.isFinishing());
            assertEquals(WelcomeActivity.class.getName(), started(activity));
            WelcomeActivity welcome = start(WelcomeActivity.class, new Intent());
            settle(200);
            // With no ad, the welcome screen goes on to MainActivity after a short settle.
            assertEquals(MainActivity.class.getName(), started(welcome));
        } finally {
            // The same JsonArray that Seed.array returned is emptied and refilled from the deep
            // copy, rather than replaced, so later readers of Seed.array("banners") see the
            // original rows.
            while (banners.size() > 0) {
                banners.remove(0);
            }
            for (JsonElement banner : saved) {
                banners.add(banner);
            }
        }
    }

    @Test
    public void firstStartAsksForTheAgreementAndItsLinksOpenTheirPages() {
        // No MyPreferences flags are set here, so the main screen shows the agreement dialog. The
        // loop keeps the last shown dialog that has tv_privacy_link, since other dialogs may be
        // shown too.
        MainActivity main = start(MainActivity.class, new Intent());
        Dialog rule = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            rule = dialog.findViewById(R.id.tv_privacy_link) != null ? dialog : rule;
        }
        rule.findViewById(R.id.tv_privacy_link).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        // The privacy link opens its page with index 2 and the title 隐私政策 ("privacy policy").
        assertEquals(2, page.getIntExtra("index", 0));
        assertEquals("隐私政策", page.getStringExtra("title"));
        rule.findViewById(R.id.tv_rule_agree).performClick();
        // Agreeing sets getShowRight, the same flag other tests set directly to keep this dialog
        // away.
        assertTrue(MyPreferences.getInstance(main).getShowRight());
    }

    @Test
    public void guideShowsOnTheFirstStartOnly() {
        // The guide flag is not set in this test, so the first launch must open GuideActivity.
        // Skipping the guide leads to MainActivity, and from then on a second launch must open
        // something other than the guide.
        AdActivity first = launch();
        assertEquals(GuideActivity.class.getName(), started(first));
        GuideActivity guide = start(GuideActivity.class, new Intent());
        settle(500);
        guide.findViewById(R.id.tv_guide_skip).performClick();
        assertEquals(MainActivity.class.getName(), started(guide));

        AdActivity second = launch();
        settle(300);
        assertNotEquals(GuideActivity.class.getName(), started(second));
    }
}
