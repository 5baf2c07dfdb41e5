package cn.bingoogolapple.swipebacklayout;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the BGASwipeBackLayout helper (cn.bingoogolapple:bga-swipebacklayout, not served):
 * only the page navigation the app calls; no swipe gesture or slide animation.
 */
public class BGASwipeBackHelper {
    private final Activity activity;

    public BGASwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    public void forward(Class<?> cls) {
        forward(new Intent(activity, cls));
    }

    public void forward(Class<?> cls, int requestCode) {
        forward(new Intent(activity, cls), requestCode);
    }

    public void forward(Intent intent) {
        activity.startActivity(intent);
    }

    public void forward(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public void forwardAndFinish(Class<?> cls) {
        forwardAndFinish(new Intent(activity, cls));
    }

    public void forwardAndFinish(Intent intent) {
        forward(intent);
        activity.finish();
    }
}
