package com.youth.banner.listener;

/**
 * Stand-in for com.youth.banner.listener.OnBannerListener (banner library variant, not served):
 * a tap on a page, with its index and the string given to Banner.setImages(List, String).
 */
public interface OnBannerListener {
    void OnBannerClick(int position, String info);
}
