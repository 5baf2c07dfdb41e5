package com.vector.update_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stand-in for com.vector.update_app.UpdateAppManager (app updater, not served): GETs the update
 * URL through the given HttpManager and, when the reply's DATA says a newer version exists
 * ({"CODE":"200","DATA":{"ischange":1,"content":"notes","url":"apk download page"}}), shows a
 * dialog with the notes; "立即更新" opens the url in the browser.
 */
public class UpdateAppManager {
    private final Activity activity;
    private final String updateUrl;
    private final HttpManager httpManager;

    private UpdateAppManager(Builder builder) {
        activity = builder.activity;
        updateUrl = builder.updateUrl;
        httpManager = builder.httpManager;
    }

    public void update() {
        httpManager.asyncGet(updateUrl, new HashMap<String, String>(), new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                try {
                    // The reply format is fixed here, whereas the real updater lets the caller
                    // parse the reply through its own callback.
                    JSONObject data = new JSONObject(result).optJSONObject("DATA");
                    if (data != null && data.optInt("ischange") == 1) {
                        showDialog(data.optString("content"), data.optString("url"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void showDialog(String notes, final String url) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(notes)
                .setNegativeButton("以后再说", null);
        if (!TextUtils.isEmpty(url)) {
            dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Only the download page is opened in the browser; the real updater downloads
                    // the APK itself and starts its install.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        }
        dialog.show();
    }

    public static class Builder {
        private Activity activity;
        private String updateUrl;
        private HttpManager httpManager;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
