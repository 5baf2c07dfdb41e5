package com.bravavan.sweetpraise.tools;

import android.content.Context;
import android.widget.ImageView;

import com.bravavan.sweetpraise.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.youth.banner.loader.ImageLoader;

/**
 * 轮播图加载（动态详情，整图显示）
 */
public class GlideImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        Glide.with(context).load(path).apply(new RequestOptions().fitCenter().placeholder(R.drawable.no_pic).error(R.drawable.no_pic)).into(imageView);
    }
}
