/*
 * Lists the current JMessage conversations, one row each with the conversation title and the
 * latest message text. The list is rebuilt from JMessageClient on every resume and on every
 * incoming message event. Events arrive only between onResume and onPause, because the receiver is
 * registered in onResume and removed in onPause.
 */
package com.bravavan.sweetpraise.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表：每个会话显示标题和最后一条消息
 */
public class ConversationListFragment extends BaseFragment {

    private View view;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so layout and list setup run once even when the
        // view is requested again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_conversation_list, null);
            listView = (ListView) view.findViewById(R.id.lv_conversation_list);
            listView.setEmptyView(view.findViewById(R.id.empty));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        JMessageClient.registerEventReceiver(this);
        showConversations();
    }

    @Override
    public void onPause() {
        super.onPause();
        JMessageClient.unRegisterEventReceiver(this);
    }

    /**
     * 收到新消息时刷新列表
     */
    public void onEventMainThread(MessageEvent event) {
        // This is delivered on the main thread to the receiver registered in onResume, so the list
        // can be rebuilt directly.
        showConversations();
    }

    private void showConversations() {
        List<Conversation> list = JMessageClient.getConversationList();
        // A fresh adapter is set on each refresh, and a null conversation list becomes an empty
        // one so the empty view shows.
        listView.setAdapter(new ArrayAdapter<Conversation>(activity, android.R.layout.simple_list_item_2, android.R.id.text1,
                list == null ? new ArrayList<Conversation>() : list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass reuses or inflates simple_list_item_2 and fills text1; both lines
                // are then overwritten with the title and the latest text.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getLatestText());
                return row;
            }
        });
    }
}
