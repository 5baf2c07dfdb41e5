package com.bravavan.sweetpraise.tools;

import android.content.Context;
import android.os.Handler;

import com.android.volley.toolbox.RequestFuture;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.MultipartRequest;

import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * 上传单张图片，结果在主线程交给 OnUploadImageDoneListener（失败时为空串）
 */
public class UploadImage {
    private static final String UPLOAD_URL = "http://app.example:8080/qz_api/app/api/updateMarkImgs";

    private Context context;
    private Handler handler;
    private OnUploadImageDoneListener onUploadImageDoneListener;

    public UploadImage(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
    }

    public void setOnUploadImageDoneListener(OnUploadImageDoneListener onUploadImageDoneListener) {
        this.onUploadImageDoneListener = onUploadImageDoneListener;
    }

    /**
     * 以 multipart/form-data 上传文件（字段 file），需在子线程调用
     */
    public void uploadFile(File file) {
        RequestFuture<String> future = RequestFuture.newFuture();
        AsynHttpRequest.getQueue(context).add(new MultipartRequest(UPLOAD_URL, future, future, "file",
                Collections.singletonList(file), new HashMap<String, String>()));
        String result = "";
        try {
            String response = future.get(20, TimeUnit.SECONDS);
            if ("200".equals(new JSONObject(response).optString("CODE"))) {
                result = response;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String done = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onUploadImageDoneListener != null) {
                    onUploadImageDoneListener.onUpLoadImageDone(done);
                }
            }
        });
    }

    public interface OnUploadImageDoneListener {
        void onUpLoadImageDone(String result);
    }
}
