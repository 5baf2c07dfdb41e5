/*
 * Keeps accounts, per-account conversation lists, event receivers and the logged-in user in static
 * memory; register, login and the deliver methods change that state, then answer callbacks or pass
 * events by reflection to receivers, always on the main thread.
 */
package cn.jpush.im.android.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

/**
 * Stand-in for JMessage's cn.jpush.im.android.api.JMessageClient (IM service, not served): a
 * small IM service in memory. Accounts are registered and logged in and out; event receivers
 * get events through their public onEventMainThread(Event) or onEvent(Event) methods, on the
 * main thread. deliverMessage and deliverLoginStateChange act as the IM server would.
 */
public class JMessageClient {
    private static final Map<String, String> accounts = new HashMap<>();
    private static final Map<String, List<Conversation>> conversations = new HashMap<>();
    private static final List<Object> receivers = new ArrayList<>();
    private static UserInfo myInfo;

    public static void register(String userName, String password, BasicCallback callback) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            answer(callback, 1, "用户名或密码为空");
        } else if (accounts.containsKey(userName)) {
            answer(callback, 2, "用户已存在");
        } else {
            accounts.put(userName, password);
            answer(callback, 0, "Success");
        }
    }

    public static void login(String userName, String password, BasicCallback callback) {
        String known = userName == null ? null : accounts.get(userName);
        if (known == null) {
            answer(callback, 3, "用户不存在");
        } else if (!known.equals(password)) {
            answer(callback, 4, "密码错误");
        } else {
            myInfo = new UserInfo(userName);
            answer(callback, 0, "Success");
        }
    }

    public static void logout() {
        myInfo = null;
    }

    public static UserInfo getMyInfo() {
        return myInfo;
    }

    public static void registerEventReceiver(Object receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public static void unRegisterEventReceiver(Object receiver) {
        receivers.remove(receiver);
    }

    /** The logged-in account's conversations, latest first; empty when logged out. */
    public static List<Conversation> getConversationList() {
        List<Conversation> list = myInfo == null ? null : conversations.get(myInfo.getUserName());
        return list == null ? new ArrayList<Conversation>() : new ArrayList<>(list);
    }

    /** As the IM server: a message from another account reaches the logged-in account. */
    public static void deliverMessage(String fromUserName, String text) {
        if (myInfo == null) {
            return;
        }
        List<Conversation> list = conversations.get(myInfo.getUserName());
        if (list == null) {
            list = new ArrayList<>();
            conversations.put(myInfo.getUserName(), list);
        }
        Conversation conversation = null;
        for (Conversation c : list) {
            if (c.getTitle().equals(fromUserName)) {
                conversation = c;
                break;
            }
        }
        if (conversation == null) {
            conversation = new Conversation(fromUserName);
        }
        list.remove(conversation);
        list.add(0, conversation);
        conversation.addMessage(text, System.currentTimeMillis());
        post(new MessageEvent(conversation));
    }

    /** As the IM server: the logged-in account's session ends (login elsewhere, password changed). */
    public static void deliverLoginStateChange(LoginStateChangeEvent.Reason reason) {
        if (myInfo != null) {
            post(new LoginStateChangeEvent(reason, myInfo));
        }
    }

    private static void post(final Object event) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (Object receiver : new ArrayList<>(receivers)) {
                    // Both method names are called on the main thread here, whereas JMessage runs
                    // onEvent on a background thread.
                    for (Method method : receiver.getClass().getMethods()) {
                        if ((method.getName().equals("onEventMainThread") || method.getName().equals("onEvent"))
                                && method.getParameterTypes().length == 1
                                && method.getParameterTypes()[0].isInstance(event)) {
                            try {
                                method.invoke(receiver, event);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        });
    }

    private static void answer(final BasicCallback callback, final int code, final String message) {
        if (callback != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(code, message);
                }
            });
        }
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the callback or event runs before the calling method returns, whereas
        // the JMessage SDK answers only after a network round trip.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
