/*
 * Maps an IM user name to a PNG path under the app's private files directory, for example "user1"
 * to files/avatar/user1.png.
 */
package com.bravavan.sweetpraise.msg.utils;

import com.bravavan.sweetpraise.App;

import java.io.File;

/**
 * 消息模块文件路径
 */
public class FileHelper {

    /**
     * 用户头像在本地的保存路径
     */
    public static String getUserAvatarPath(String userName) {
        File dir = new File(App.getInstance().getFilesDir(), "avatar");
        return new File(dir, userName + ".png").getAbsolutePath();
    }
}
