package cn.jpush.im.android.api.model;

import java.io.File;

/**
 * Stand-in for JMessage's cn.jpush.im.android.api.model.UserInfo (IM service, not served):
 * an IM account; this stand-in keeps no avatars, so getAvatarFile() is null.
 */
public class UserInfo {
    private final String userName;

    public UserInfo(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public File getAvatarFile() {
        return null;
    }
}
