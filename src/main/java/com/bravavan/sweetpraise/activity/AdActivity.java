/*
 * Shows a splash advert before the main app. If the guide flag in preferences is unset, it goes
 * straight to GuideActivity. Otherwise it requests banner data and loads the first entry's image
 * with Glide. Once the image is ready, a handler countdown from 3 ticks once per second and ends
 * on MainActivity, as the skip button also does. Every failure path (empty array, parse exception,
 * server failure, transport error or failed image load) goes to WelcomeActivity instead. The
 * handler callback is removed before each exit and in onDestroy.
 */
package com.bravavan.sweetpraise.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.BannerResponse;
import com.bravavan.sweetpraise.tools.MyPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AdActivity extends BaseActivity {
    /**
     * Seconds left on the countdown; it stays 0 until banner data arrives and it is set to 3.
     */
    private int secondValue = 0;
    private Handler handler = new Handler();
    private ImageView ivPic;
    private TextView tvTime;
    /**
     * Starting from 3, each tick shows 02, then 01, and at 0 goes to MainActivity, so the ad stays
     * up about three seconds after the image is ready; it reposts itself only while the value is
     * non-zero.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            secondValue--;
            tvTime.setText(String.format("%02d", secondValue));
            if (secondValue == 0) {
                stopThenHome();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        // Checked before setContentView, so on this path no layout is inflated and neither
        // initViews nor the request runs.
        if (!preferences.getGuide()) {
            mSwipeBackHelper.forwardAndFinish(GuideActivity.class);
            return;
        }
        setContentView(R.layout.activity_ad);
        initViews();
        getBannerData();
    }

    private void initViews() {
        ivPic = findViewById(R.id.iv_ad_pic);
        tvTime = findViewById(R.id.tv_ad_time);
        findViewById(R.id.tv_ad_skip).setOnClickListener(this);
    }

    public void getBannerData() {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "1005");
        params.put("TYPE", "1");
        String url = "http://api.service-host.example:8080/qz_api/app/api/doAction";
        AsynHttpRequest.httpPost(false, this, url, params, JSONArray.class,
                new JsonHttpRepSuccessListener<JSONArray>() {

                    @Override
                    public void onRequestSuccess(JSONArray jsonArray, String msg) {
                        try {
                            // With no banner entry, the ad is skipped without any countdown.
                            if (jsonArray.length() == 0) {
                                stopThenEnter();
                                return;
                            }

                            // Only the first array element is read; any further entries are
                            // ignored.
                            BannerResponse bannerResponse = new Gson().fromJson(jsonArray.getJSONObject(0).toString(),BannerResponse.class);

                            // Set before the image loads so the label reads 03 while loading; the
                            // countdown itself starts only in onResourceReady.
                            secondValue = 3;
                            tvTime.setText(String.format("%02d", secondValue));

                            Glide.with(AdActivity.this)
                                    .load(bannerResponse.IMG)
                                    .listener(new RequestListener<Drawable>() {
                                        // Returning false lets Glide still apply the error
                                        // drawable from the options, while this screen leaves at
                                        // once for WelcomeActivity.
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            stopThenEnter();
                                            return false;
                                        }

                                        // The first tick is posted one second after the image is
                                        // shown, so time counts only while the ad is visible.
                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            handler.postDelayed(runnable, 1000);
                                            return false;
                                        }
                                    })
                                    .apply(OptionsDefaultLogo(AdActivity.this,0))
                                    .into(ivPic);

                        } catch (Exception e) {
                            // Any exception from reading the array or parsing with Gson lands here
                            // and falls back to WelcomeActivity.
                            e.printStackTrace();
                            stopThenEnter();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        stopThenEnter();
                    }
                }, new JsonHttpRepFailListener() {

                    @Override
                    public void onError(boolean isTimeout, int statusCode,
                                        byte[] responseBody, Map<String, String> headers) {
                        stopThenEnter();
                    }
                });
    }

    /**
     * 设置加载失败图片
     */
    public static RequestOptions OptionsDefaultLogo(Context context, int idLoad) {
        // One resource id serves as both placeholder and error image; the head_sign preference
        // value becomes the cache signature, so changing it makes Glide miss its earlier cache
        // entries.
        return new RequestOptions()
                .placeholder(idLoad)
                .error(idLoad)
                .signature(new ObjectKey(MyPreferences.getInstance(context).getHead_sign()))
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Removing the callback first keeps a pending tick from also sending the user to MainActivity
     * after this exit.
     */
    private void stopThenEnter() {
        handler.removeCallbacks(runnable);
        mSwipeBackHelper.forwardAndFinish(WelcomeActivity.class);
    }

    /**
     * Skip can be pressed while a tick is still pending, so the callback is removed before leaving
     * to avoid a second navigation.
     */
    private void stopThenHome() {
        handler.removeCallbacks(runnable);
        mSwipeBackHelper.forwardAndFinish(MainActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending tick so the runnable does not touch tvTime or navigate after the
        // activity is destroyed.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ad_skip) {
            stopThenHome();
        }
    }
}
