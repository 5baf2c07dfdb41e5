package com.bravavan.sweetpraise.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 本地图片工具
 */
public class BitmapUtil {

    /**
     * 按控件大小缩放读取本地图片并显示到控件上
     */
    public static Bitmap getImageViewBitmap(ImageView imageView, String path) {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (width <= 0 && lp != null) {
            width = lp.width;
        }
        if (height <= 0 && lp != null) {
            height = lp.height;
        }
        DisplayMetrics dm = imageView.getResources().getDisplayMetrics();
        if (width <= 0) {
            width = dm.widthPixels;
        }
        if (height <= 0) {
            height = dm.heightPixels;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        imageView.setImageBitmap(bitmap);
        return bitmap;
    }
}
