package com.bravavan.sweetpraise.tools;

import android.content.Context;
import android.widget.ImageView;

import com.bravavan.sweetpraise.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.youth.banner.loader.ImageLoader;

/**
 * 轮播图加载（列表卡片，裁剪铺满）
 */
public class GlideImageLoader2 extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        Glide.with(context).load(path).apply(new RequestOptions().centerCrop().placeholder(R.drawable.no_pic).error(R.drawable.no_pic)).into(imageView);
    }
}
