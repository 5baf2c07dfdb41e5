package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Conversation;

/**
 * Stand-in for JMessage's cn.jpush.im.android.api.event.MessageEvent (IM service, not served):
 * a message came in; its conversation already holds it.
 */
public class MessageEvent {
    private final Conversation conversation;

    public MessageEvent(Conversation conversation) {
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }
}
