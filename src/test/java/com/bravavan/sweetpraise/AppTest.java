package com.bravavan.sweetpraise;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import backend.Accounts;
import backend.Backend;
import backend.Refusal;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the backend stand-in, waiting for replies, starting activities and reading screens. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() {
        Backend.start();
    }

    /** Glide keeps one engine per process: a new one for each test's application. */
    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    /** Calls an OP of the backend stand-in as another device would (uid and token may be null); returns the reply. */
    public static JsonObject call(String uid, String token, String... fields) {
        StringBuilder form = new StringBuilder("UID=" + (uid == null ? "" : uid) + "&TOKEN=" + (token == null ? "" : token));
        try {
            for (int i = 0; i < fields.length; i += 2) {
                form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/qz_api/app/api/doAction").openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return JsonParser.parseString(scanner.next()).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a new account with a new phone through OP 1001 and 2001; returns its login DATA (UID, TOKEN, PHONE...). */
    public static JsonObject signUp() {
        String phone = "139" + (10000000 + new Random().nextInt(90000000));
        call(null, null, "OP", "1001", "PHONE", phone, "TYPE", "2");
        JsonObject reply = call(null, null, "OP", "2001", "SOURCE", "1", "PHONE", phone, "PASSWORD", "123456",
                "CODE", Accounts.SMS.get(phone + ":2"), "INVITECODE", "SP8888");
        return reply.getAsJsonObject("DATA");
    }

    /** Stores the account as the app's logged-in user, as a login would. */
    public static void useAccount(JsonObject account) {
        MyPreferences preferences = MyPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setUserId(account.get("UID").getAsString());
        preferences.setToken(account.get("TOKEN").getAsString());
        preferences.setPhone(account.get("PHONE").getAsString());
        preferences.setWallet(account.get("WALLETADDR").getAsString());
    }

    /** Runs the action while the backend stand-in refuses the OP as a failing server would (CODE -1), then serves it again. */
    public static void refusing(String op, Runnable action) {
        Backend.Op served = Backend.op(op, req -> {
            throw new Refusal("-1", "服务器繁忙");
        });
        try {
            action.run();
        } finally {
            Backend.op(op, served);
        }
    }

    /** Makes the WeChat app look installed to WeChat's SDK: its package, its signing certificate, its SDK level. */
    public static void installWechat() {
        PackageInfo wechat = new PackageInfo();
        try {
            Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            certificate.setAccessible(true);
            wechat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x27000D00);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** Runs the main looper (where Volley and Glide deliver) until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            settle(50);
        }
    }

    /** Lets replies arrive for the given real time while the clock moves on at least as fast. */
    public static void settle(long millis) {
        long start = System.currentTimeMillis();
        long moved = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
            long step = Math.max(10, System.currentTimeMillis() - start - moved);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            moved += step;
        } while (moved < millis);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** Starts the activity that the last one asked for, or returns null when none was asked for. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views under the view, in order. */
    public static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
