package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng's com.umeng.socialize.bean.SHARE_MEDIA (share service, not served): the
 * platforms the code offers.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE
}
