/*
 * Robolectric tests drive the publish screen the way a user would, then read the stored post back
 * through backend calls to check what was saved. Helpers open the publish screen from the main
 * screen, type text, and pick pictures, labels, friends and places. Each picker's result is handed
 * back with receiveResult, so the publish screen's result handling runs as it would on a device.
 * The tests share the PNG bytes and the main field; main is set only by publishScreen and is read
 * by the daily-limit test afterwards. Location steps need locationReady to run first, so that the
 * permissions, the GPS provider and the location service binding are in place.
 */
package com.bravavan.sweetpraise;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.APSService;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.republish.LocationSearchActivity;
import com.bravavan.sweetpraise.republish.RepublishActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.Refusal;
import backend.Seed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing a post: pictures, @friend, topic, category and place; the input checks and the daily limit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishJobsTest extends AppTest {

    /**
     * Read once when the class loads, so a missing file makes the whole class fail to initialise.
     * The first test compares a downloaded picture byte for byte against these bytes.
     */
    private static final byte[] PNG = read("stubs/server/files/post1.png");

    /**
     * Holds the main screen that publishScreen opened, so a later step can tap its centre button
     * again.
     */
    private MainActivity main;

    /**
     * Wraps the checked IOException so the method can be used in a static field initialiser. The
     * path is resolved against the working directory.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The fields are alternating names and values, sent with the account's UID and TOKEN. Only the
     * reply's DATA member is returned, and it is an object or an array depending on the OP.
     */
    private static JsonElement data(JsonObject account, String... fields) {
        return call(account.get("UID").getAsString(), account.get("TOKEN").getAsString(), fields).get("DATA");
    }

    /**
     * Expects a non-empty array whose first element carries a DID. An empty array throws and fails
     * the test.
     */
    private static String firstDid(JsonElement rows) {
        return rows.getAsJsonArray().get(0).getAsJsonObject().get("DID").getAsString();
    }

    /** Logs the account in, taps the main screen's centre button and opens the publish screen. */
    private RepublishActivity publishScreen(JsonObject account) {
        useAccount(account);
        main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.tv_main_publish).performClick();
        // The tap starts the publish screen; waiting until a started intent is queued keeps
        // next(main) from being asked too early.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return (RepublishActivity) next(main);
    }

    /** Taps the view (only an enabled one can be tapped) and returns the toast it leads to, waiting for the backend's reply if need be. */
    private static String toast(View view) {
        // Fails the test outright on a disabled view, rather than waiting for a toast that may
        // never come.
        assertTrue(view.isEnabled());
        // Clearing old toasts means the wait below only ends on a toast shown after this tap.
        ShadowToast.reset();
        view.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The picture grid's trailing camera cell, as the grid draws it. */
    private static View cameraCell(RepublishActivity screen) {
        GridView grid = screen.findViewById(R.id.mgv_republish_pic);
        // The camera cell is the adapter's last position, drawn fresh with no convert view. With
        // two pictures the count is 3, so position 2 is drawn and its add-picture view is
        // returned.
        return grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.iv_adapter_add_pic);
    }

    /** Camera cell → 从相册选择 → the system picker answers with that many PNGs; waits for the upload. */
    private static void pickPictures(RepublishActivity screen, int count) throws IOException {
        cameraCell(screen).performClick();
        // The camera cell opens a dialog; its album row is what starts the ACTION_GET_CONTENT
        // picker checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_picture_album).performClick();
        // getNextStartedActivity takes the intent off the queue, so later checks see only newer
        // starts.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ClipData clip = null;
        // ClipData needs its first item in the constructor, so the loop builds it from item 0 and
        // appends the rest. With count 0 the clip stays null and the result carries no clip data.
        for (int i = 0; i < count; i++) {
            File file = new File(screen.getFilesDir(), "pick" + i + ".png");
            Files.write(file.toPath(), PNG);
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            if (clip == null) {
                clip = new ClipData("pictures", new String[]{"image/png"}, item);
            } else {
                clip.addItem(item);
            }
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Delivering the result against the picker's own intent lets Robolectric match it to the
        // request code the screen used.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picked);
        // The latest dialog after the result is taken to be the upload's loading dialog; once it
        // hides, the upload has been answered.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    /** Taps the row and opens the screen it asks for. */
    private static Activity open(Activity from, int row) {
        from.findViewById(row).performClick();
        return next(from);
    }

    /** Hands the picker's result back to the screen that asked for it, as the system would. */
    private static void answer(Activity from, Activity picker) {
        // The picker must have finished itself. Its result code and intent are passed back against
        // the intent that started it, as the system would.
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits for the labels, taps the one with this text, submits and answers the caller. */
    private static void chooseLabel(Activity from, int row, int labels, String text, int submit) {
        Activity picker = open(from, row);
        ViewGroup group = picker.findViewById(labels);
        // Labels arrive asynchronously, so the loop only runs after at least one is shown.
        waitFor(() -> group.getChildCount() > 0);
        // Every label whose text equals the given text is tapped. If none matches, the submit is
        // refused and the picker stays open, so the isFinishing check in answer fails.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((TextView) group.getChildAt(i)).getText().toString().equals(text)) {
                group.getChildAt(i).performClick();
            }
        }
        picker.findViewById(submit).performClick();
        answer(from, picker);
    }

    /** Types "@" at the end of the text, taps the friend among the people I follow, and answers the screen. */
    private static void mention(RepublishActivity screen, String nickname) {
        EditText input = screen.findViewById(R.id.et_republish_input);
        // The cursor is placed at the end before and after appending, so the "@" lands at the end
        // of the text and the cursor sits right after it.
        input.setSelection(input.length());
        input.getText().append("@");
        input.setSelection(input.length());
        // Typing "@" is what opens the friend list returned by next.
        Activity at = next(screen);
        ListView list = at.findViewById(R.id.lv_list_at_page_data);
        // Waits until at least one data row exists beyond the list's headers and footers.
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The loop stops once the friend page finishes, so a later row with the same nickname is
        // not tapped a second time.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() && !at.isFinishing(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_adapter_at_page_name)).getText().toString().equals(nickname)) {
                row.findViewById(R.id.ll_adapter_at_page_item).performClick();
            }
        }
        answer(screen, at);
    }

    /** A phone with GPS on and location allowed; the AMap location service bound in-process as the system would. */
    private static void locationReady() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both location permissions and turns the GPS provider on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Robolectric creates the location service, and its binder is registered so a bindService
        // call for that component gets it in process.
        APSService service = Robolectric.setupService(APSService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, APSService.class),
                service.onBind(new Intent(app, APSService.class)));
    }

    /** Opens the location screen; with fix, the GPS gives one and the screen's first places are awaited. */
    private static LocationSearchActivity locationScreen(RepublishActivity screen, boolean fix) {
        LocationSearchActivity location = (LocationSearchActivity) open(screen, R.id.layout_republish_city);
        if (fix) {
            LocationManager manager = (LocationManager) location.getSystemService(Context.LOCATION_SERVICE);
            // simulateLocation only reaches listeners that are already registered, so the fix
            // waits until the screen has asked for updates.
            waitFor(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
            Location gps = new Location(LocationManager.GPS_PROVIDER);
            gps.setLatitude(31.2400);
            gps.setLongitude(121.4903);
            gps.setAltitude(12);
            gps.setAccuracy(8);
            gps.setTime(System.currentTimeMillis());
            Bundle extras = new Bundle();
            extras.putInt("satellites", 9);
            gps.setExtras(extras);
            shadowOf(manager).simulateLocation(gps);
            RecyclerView places = location.findViewById(R.id.irc_listview);
            // Polls for at most 300 rounds of settle(100) until the place list has an adapter.
            // Nothing is asserted here, and callers that need places check the adapter themselves.
            for (int i = 0; i < 300 && places.getAdapter() == null; i++) {
                settle(100);
            }
        }
        return location;
    }

    /** Types the keyword and returns the names of the places listed. */
    private static List<String> search(LocationSearchActivity location, String keyword) {
        ((EditText) location.findViewById(R.id.et_keyword)).setText(keyword);
        // Setting the text fires the screen's keyword handling; only the place views laid out
        // after this settle are read, not the adapter's count.
        settle(100);
        RecyclerView places = location.findViewById(R.id.irc_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < places.getChildCount(); i++) {
            names.add(((TextView) places.getChildAt(i).findViewById(R.id.tv_adapter_location_name)).getText().toString());
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String nickname(JsonObject account) {
        // OP 3019's DATA is read as an object with a NAME, which is the nickname the friend list
        // shows.
        return data(account, "OP", "3019").getAsJsonObject().get("NAME").getAsString();
    }

    @Test
    public void publishesAPostWithPicturesMentionTopicCategoryAndPlace() throws IOException {
        JsonObject friend = signUp(), other = signUp();
        JsonObject me = signUp();
        // Both accounts are registered with OP 3006 from me, so both can be found in my @ list.
        data(me, "OP", "3006", "USER_ID", friend.get("UID").getAsString(), "TYPE", "1");
        data(me, "OP", "3006", "USER_ID", other.get("UID").getAsString(), "TYPE", "1");
        // typed against a HashMap's order of the two ids, by which the ids were once handed out
        Map<String, JsonObject> picked = new HashMap<>();
        picked.put(friend.get("UID").getAsString(), friend);
        picked.put(other.get("UID").getAsString(), other);
        // Reversing the map's value order fixes which friend is typed first. That order follows
        // the two UIDs' hashes, not the order of sign-up.
        List<JsonObject> typed = new ArrayList<>(picked.values());
        Collections.reverse(typed);
        locationReady();
        RepublishActivity screen = publishScreen(me);
        EditText input = screen.findViewById(R.id.et_republish_input);
        // an @ not from the friend picker (its page was left) stays as typed and takes no id
        input.setText("邮箱 me@ex.cn 周末好 ");
        mention(screen, nickname(typed.get(0)));
        input.getText().append("和");
        mention(screen, nickname(typed.get(1)));
        // Each pick inserts "@" and the nickname plus a trailing space, and the "和" typed between
        // the picks stays in place, e.g. "... 周末好 @A 和@B ".
        assertEquals("邮箱 me@ex.cn 周末好 @" + nickname(typed.get(0)) + " 和@" + nickname(typed.get(1)) + " ", input.getText().toString());
        pickPictures(screen, 2);
        chooseLabel(screen, R.id.layout_republish_topic, R.id.lbl_topic, "周末去哪儿", R.id.btn_topic_submit);
        assertEquals("#周末去哪儿#", text(screen, R.id.tv_republish_topic));
        chooseLabel(screen, R.id.layout_republish_classic, R.id.lbl_classic, "旅行", R.id.btn_classic_submit);
        assertEquals("旅行", text(screen, R.id.tv_republish_classic));
        LocationSearchActivity location = locationScreen(screen, false);
        // With no GPS fix, the keyword alone must list exactly one place, 外滩.
        assertEquals(Arrays.asList("外滩"), search(location, "外滩"));
        ((RecyclerView) location.findViewById(R.id.irc_listview)).getChildAt(0).performClick();
        answer(screen, location);
        assertEquals("外滩", text(screen, R.id.tv_republish_city));

        // A successful publish toasts, finishes the screen and returns RESULT_OK to the caller.
        assertEquals("发布成功", toast(screen.findViewById(R.id.btn_republish_save)));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The first row OP 3030 returns for me is checked as the new post.
        JsonObject post = data(me, "OP", "3030").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(me.get("UID").getAsString(), post.get("UID").getAsString());
        assertEquals("邮箱 me@ex.cn 周末好 !!" + typed.get(0).get("UID").getAsString() + "#和!!" + typed.get(1).get("UID").getAsString() + "#",
                post.get("CONTENT").getAsString());
        assertEquals("周末去哪儿", post.get("TOPIC").getAsString());
        // The category 旅行 is saved as CID "2".
        assertEquals("2", post.get("CID").getAsString());
        assertEquals("外滩", post.get("CITY").getAsString());
        String[] pictures = post.get("IMG").getAsString().split(",");
        assertEquals(2, pictures.length);
        try (InputStream in = new URL(pictures[1].replaceFirst("//[^:/]+", "//127.0.0.1")).openStream()) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
        String did = post.get("DID").getAsString();
        // The same post id must come back from the topic query, from my own post list (where the
        // rows sit in a nested DATA), and from OP 3027 asked as the mentioned friend.
        assertEquals(did, firstDid(data(me, "OP", "3031", "TOPIC", "周末去哪儿")));
        assertEquals(did, firstDid(data(me, "OP", "3015", "ROLE", "1", "TYPE", "1").getAsJsonObject().get("DATA")));
        assertEquals(did, firstDid(data(friend, "OP", "3027")));

        // A new main screen loads the feed; the first row after the headers is drawn and its texts
        // collected.
        MainActivity again = start(MainActivity.class, new Intent());
        ListView feed = again.findViewById(R.id.xlv_home);
        waitFor(() -> feed.getAdapter().getCount() > feed.getHeaderViewsCount());
        List<String> first = new ArrayList<>();
        texts(feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed), first);
        // The feed shows the mentions as "@nickname" with no space before "和", and drops the
        // trailing space.
        assertTrue(first.toString(), first.contains("邮箱 me@ex.cn 周末好 @" + nickname(typed.get(0)) + "和@" + nickname(typed.get(1))));
    }

    @Test
    public void picksTopicCategoryAndFriendOnce() {
        JsonObject friend = signUp();
        JsonObject me = signUp();
        data(me, "OP", "3006", "USER_ID", friend.get("UID").getAsString(), "TYPE", "1");
        RepublishActivity screen = publishScreen(me);

        Activity topics = open(screen, R.id.layout_republish_topic);
        ViewGroup topicLabels = topics.findViewById(R.id.lbl_topic);
        waitFor(() -> topicLabels.getChildCount() > 0);
        // The topic picker shows one label per seeded topic.
        assertEquals(Seed.array("topics").size(), topicLabels.getChildCount());
        // Submitting with nothing chosen toasts and leaves the picker open; the same holds for
        // categories below.
        assertEquals("请选择话题", toast(topics.findViewById(R.id.btn_topic_submit)));
        assertFalse(topics.isFinishing());

        Activity classes = open(screen, R.id.layout_republish_classic);
        ViewGroup classLabels = classes.findViewById(R.id.lbl_classic);
        waitFor(() -> classLabels.getChildCount() > 0);
        assertEquals(Seed.array("categories").size(), classLabels.getChildCount());
        assertEquals("请选择分类", toast(classes.findViewById(R.id.btn_classic_submit)));
        assertFalse(classes.isFinishing());

        EditText input = screen.findViewById(R.id.et_republish_input);
        input.setText("你好 ");
        // Mentioning the same friend twice must leave a single mention in the text.
        mention(screen, nickname(friend));
        mention(screen, nickname(friend));
        assertEquals("你好 @" + nickname(friend) + " ", input.getText().toString());
    }

    @Test
    public void attachesThePlaceTheCityOrNoLocation() throws IOException {
        locationReady();
        JsonObject me = signUp();
        RepublishActivity screen = publishScreen(me);
        // With a GPS fix given, the nearby place list must not be empty.
        LocationSearchActivity location = locationScreen(screen, true);
        assertTrue(((RecyclerView) location.findViewById(R.id.irc_listview)).getAdapter().getItemCount() > 0);
        ShadowToast.reset();
        ((EditText) location.findViewById(R.id.et_keyword)).setText("");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        String city = text(location, R.id.tv_location_city);
        // Tapping the city row returns result code 102 and copies the shown city onto the publish
        // screen.
        location.findViewById(R.id.tv_location_city).performClick();
        answer(screen, location);
        assertEquals(102, shadowOf(location).getResultCode());
        assertEquals(city, text(screen, R.id.tv_republish_city));

        // Once coarse location is denied, the screen asks for permission. The test grants it and
        // delivers the result itself, after which places load.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        location = locationScreen(screen, false);
        ShadowActivity.PermissionsRequest asked = shadowOf(location).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        location.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView found = location.findViewById(R.id.irc_listview);
        waitFor(() -> found.getAdapter() != null);
        assertEquals(Arrays.asList("颐和园"), search(location, "颐和园"));
        ((RecyclerView) location.findViewById(R.id.irc_listview)).getChildAt(0).performClick();
        answer(screen, location);
        assertEquals("颐和园", text(screen, R.id.tv_republish_city));

        // Choosing no location returns result code 1002 and empties the place on the publish
        // screen.
        location = locationScreen(screen, false);
        location.findViewById(R.id.tv_location_no).performClick();
        answer(screen, location);
        assertEquals(1002, shadowOf(location).getResultCode());
        assertEquals("", text(screen, R.id.tv_republish_city));

        LocationManager manager = (LocationManager) location.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the screen toasts that GPS is off, checked after up to 300 rounds of
        // settle(100), and never gets a place adapter.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowToast.reset();
        location = locationScreen(screen, false);
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            settle(100);
        }
        assertEquals("未开启GPS", ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) location.findViewById(R.id.irc_listview)).getAdapter());

        ((EditText) screen.findViewById(R.id.et_republish_input)).setText("不说在哪");
        pickPictures(screen, 1);
        chooseLabel(screen, R.id.layout_republish_topic, R.id.lbl_topic, "随手拍", R.id.btn_topic_submit);
        chooseLabel(screen, R.id.layout_republish_classic, R.id.lbl_classic, "生活", R.id.btn_classic_submit);
        assertEquals("发布成功", toast(screen.findViewById(R.id.btn_republish_save)));
        // The post is still published, and its stored CITY is the empty string.
        assertEquals("", data(me, "OP", "3030").getAsJsonArray().get(0).getAsJsonObject().get("CITY").getAsString());
    }

    @Test
    public void theFriendListLoadsAgainWhenItsErrorIsTapped() {
        JsonObject friend = signUp();
        JsonObject me = signUp();
        data(me, "OP", "3006", "USER_ID", friend.get("UID").getAsString(), "TYPE", "1");
        RepublishActivity screen = publishScreen(me);
        Activity[] at = new Activity[1];
        // While OP 2024 is refused, the @ page's loading layout ends with a TextView showing the
        // error; the wait looks for it as the layout's last child.
        refusing("2024", () -> {
            ((EditText) screen.findViewById(R.id.et_republish_input)).getText().append("@");
            at[0] = next(screen);
            ViewGroup layout = at[0].findViewById(R.id.loadDataLayout);
            waitFor(() -> layout.getChildAt(layout.getChildCount() - 1) instanceof TextView);
        });
        ViewGroup layout = at[0].findViewById(R.id.loadDataLayout);
        TextView error = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("服务器繁忙", error.getText().toString());
        // Tapping the error loads again, now unrefused, and the error is hidden once rows appear.
        error.performClick();
        ListView list = at[0].findViewById(R.id.lv_list_at_page_data);
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void aPictureTheServerDidNotTakeLeavesTheGrid() throws IOException {
        RepublishActivity screen = publishScreen(signUp());
        // One accepted picture plus the camera cell gives the grid a count of 2, which the later
        // checks expect to stay unchanged.
        pickPictures(screen, 1);
        GridView grid = screen.findViewById(R.id.mgv_republish_pic);
        // uploads are a page of the stand-in, not an OP: it fails for the time, as refusing() does
        Backend.Page served = Backend.page("updateMarkImgs", req -> {
            throw new Refusal("-1", "图片上传失败");
        });
        try {
            pickPictures(screen, 1);
            assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
            assertEquals(2, grid.getAdapter().getCount());
            // A reply with CODE 200 but an empty DATA also adds no picture cell.
            Backend.page("updateMarkImgs", req -> "{\"CODE\":\"200\",\"MSG\":\"上传成功\",\"DATA\":{}}".getBytes(StandardCharsets.UTF_8));
            pickPictures(screen, 1);
            assertEquals(2, grid.getAdapter().getCount());
        } finally {
            Backend.page("updateMarkImgs", served);
        }
    }

    /** The location screen that nothing in the app opens: asked for location, then allowed it, it takes a fix. */
    @Test
    public void theLocationScreenTakesAFixOnceLocationIsAllowed() {
        locationReady();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The screen is started with coarse location denied, so it asks for permission. Granting
        // it and delivering the result must lead it to register for location updates.
        com.bravavan.sweetpraise.republish.Location screen = start(com.bravavan.sweetpraise.republish.Location.class, new Intent());
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void checksShowTheirMessagesAndTheDailyLimitStopsPublishing() throws IOException {
        JsonObject me = signUp();
        RepublishActivity screen = publishScreen(me);
        View save = screen.findViewById(R.id.btn_republish_save);
        // The save checks run in order: content, then pictures, then topic, then category, each
        // with its own toast.
        assertEquals("请输入内容", toast(save));
        ((EditText) screen.findViewById(R.id.et_republish_input)).setText("早上好");
        assertEquals("请上传图片", toast(save));
        pickPictures(screen, 9);
        // After nine pictures, the camera cell refuses with a toast and shows no chooser dialog.
        assertEquals("最多可上传9张照片", toast(cameraCell(screen)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("请选择话题", toast(save));
        chooseLabel(screen, R.id.layout_republish_topic, R.id.lbl_topic, "早安打卡", R.id.btn_topic_submit);
        assertEquals("请选择分类", toast(save));
        chooseLabel(screen, R.id.layout_republish_classic, R.id.lbl_classic, "生活", R.id.btn_classic_submit);

        // Posts are made elsewhere through OP 3018 until OP 3020 reports isPublish false, which
        // uses up the day's limit.
        while (data(me, "OP", "3020").getAsJsonObject().get("isPublish").getAsBoolean()) {
            data(me, "OP", "3018", "CONTENT", "别处发的", "IMG", "post1.png", "TOPIC", "随手拍", "CID", "5");
        }
        // Saving is then refused with a toast; the screen stays open and its button stays enabled.
        assertEquals("今日发布动态次数已用完", toast(save));
        assertFalse(screen.isFinishing());
        assertTrue(save.isEnabled());
        // The main screen's centre button gives the same toast and starts nothing.
        assertEquals("今日发布动态次数已用完", toast(main.findViewById(R.id.tv_main_publish)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
