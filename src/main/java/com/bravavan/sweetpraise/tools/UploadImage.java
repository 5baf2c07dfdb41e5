package com.bravavan.sweetpraise.tools;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 上传单张图片，结果在主线程交给 OnUploadImageDoneListener（失败时为空串）
 */
public class UploadImage {
    private static final String UPLOAD_URL = "http://app.example:8080/qz_api/app/api/updateMarkImgs";

    private Handler handler;
    private OnUploadImageDoneListener onUploadImageDoneListener;

    public UploadImage(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setOnUploadImageDoneListener(OnUploadImageDoneListener onUploadImageDoneListener) {
        this.onUploadImageDoneListener = onUploadImageDoneListener;
    }

    /**
     * 以 multipart/form-data 上传文件（字段 file），需在子线程调用
     */
    public void uploadFile(File file) {
        String result = "";
        String boundary = "----SweetPraise" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            String type = URLConnection.guessContentTypeFromName(file.getName());
            OutputStream out = conn.getOutputStream();
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream body = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                while ((len = body.read(buffer)) != -1) {
                    bytes.write(buffer, 0, len);
                }
                body.close();
                String response = bytes.toString("UTF-8");
                if ("200".equals(new JSONObject(response).optString("CODE"))) {
                    result = response;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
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
