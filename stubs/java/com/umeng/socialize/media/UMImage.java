package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for Umeng's com.umeng.socialize.media.UMImage (share service, not served): a share
 * thumbnail, from a bitmap or an image URL.
 */
public class UMImage {
    private final String url;

    public UMImage(Context context, Bitmap bitmap) {
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.url = url;
    }

    /** The image URL, or null for a bitmap. */
    public String getUrl() {
        return url;
    }
}
