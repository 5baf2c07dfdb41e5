package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/**
 * Stand-in for JMessage's cn.jpush.im.android.api.event.LoginStateChangeEvent (IM service, not
 * served): the server ended this login, with the reason and the account concerned.
 */
public class LoginStateChangeEvent {
    public enum Reason {
        user_logout,
        user_password_change
    }

    private final Reason reason;
    private final UserInfo myInfo;

    public LoginStateChangeEvent(Reason reason, UserInfo myInfo) {
        this.reason = reason;
        this.myInfo = myInfo;
    }

    public Reason getReason() {
        return reason;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }
}
