package com.bravavan.sweetpraise.net;

import com.bravavan.sweetpraise.response.ShengResponse;

import java.util.ArrayList;
import java.util.List;

public class Const {
    /**
     * 主页当前选中的 tab 与最后点击的 tab
     */
    public static int lastIndex = 0;
    public static int lastClick = 0;
    /**
     * 查看大图的图片地址
     */
    public static List<String> listPics = new ArrayList<>();
    /**
     * 省、市、区
     */
    public static List<ShengResponse> shengList = new ArrayList<>();
    public static List<ShengResponse> shiAllList = new ArrayList<>();
    public static List<ShengResponse> quAllList = new ArrayList<>();
    /**
     * 分享类型与分享的动态 id
     */
    public static String shareType;
    public static String shareId;
    /**
     * 微信授权后回到的页面："loginPhone" 登录，"account" 账号绑定
     */
    public static String flag;
}
