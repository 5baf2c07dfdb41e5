package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for com.youth.banner.loader.ImageLoader (banner library, not served): loads one
 * banner image into the ImageView of its page.
 */
public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
