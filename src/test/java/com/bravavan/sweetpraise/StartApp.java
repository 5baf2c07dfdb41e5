/*
 * Boots the Backend, resolves the package's launch intent and starts that activity through
 * AppTest.start, then walks at most six screens in order. For each screen it lets the app run for
 * 1500 ms, collects the decor view's texts, prints them, and draws the decor into a PNG named by
 * step number and activity class. AppTest.next gives the activity that the current screen started.
 * When a screen started nothing but has tv_guide_skip, that view is clicked once and next is asked
 * again. The walk stops early when no next activity is found.
 */
package com.bravavan.sweetpraise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * The start command (see README): starts the backend stand-in, launches the manifest's launcher activity
 * as a phone would, follows it to the main screen, and for each screen prints its texts and writes
 * target/screens/N-Name.png. Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded by the name in the launch intent's component; because of erasure the
        // cast itself checks nothing.
        @SuppressWarnings("unchecked")
        Activity activity = AppTest.start((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        File dir = new File("target/screens");
        // The result of mkdirs is ignored, so an existing directory is reused and files from an
        // earlier run with the same step and name are overwritten.
        dir.mkdirs();
        for (int n = 1; activity != null && n <= 6; n++) {
            AppTest.settle(1500);
            View decor = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            AppTest.texts(decor, texts);
            File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts + " -> " + png);
            // The bitmap takes the decor's laid-out size, which is why the settle above comes
            // first; native graphics mode makes draw put real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Activity next = AppTest.next(activity);
            View skip = activity.findViewById(R.id.tv_guide_skip);
            // The skip is only tried when the screen started nothing by itself, so a screen that
            // moves on by timer is never clicked.
            if (next == null && skip != null) {
                System.out.println("   tap " + skip.getClass().getSimpleName() + " tv_guide_skip");
                skip.performClick();
                next = AppTest.next(activity);
            }
            activity = next;
        }
    }
}
