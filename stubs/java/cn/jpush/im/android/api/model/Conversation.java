package cn.jpush.im.android.api.model;

/**
 * Stand-in for JMessage's cn.jpush.im.android.api.model.Conversation (IM service, not served):
 * the single chat with one other account, titled with its user name, and its latest message.
 */
public class Conversation {
    private final String title;
    private String latestText;
    private long lastMsgDate;

    public Conversation(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getLatestText() {
        return latestText;
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public void addMessage(String text, long time) {
        latestText = text;
        lastMsgDate = time;
    }
}
