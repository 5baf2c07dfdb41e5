/*
 * Hosts the conversation list in layout_im_msg_main. On creation it sets the layout and title and
 * adds ConversationListFragment only if none is held yet. When the system recreates the activity,
 * onAttachFragment picks up the restored fragment first, so initHomeFragment shows that fragment
 * instead of adding a second one.
 */
package com.bravavan.sweetpraise.msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;

public class IMMsgActivity extends BaseActivity{

    private ConversationListFragment conversationListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        // Replaces the base layout set in super.onCreate, so this layout must contain
        // layout_im_msg_main.
        setContentView(R.layout.activity_im_msg);
        initView();
    }


    /**
     * 初始化
     */
    private void initView() {
        setTitles("消息");

        initHomeFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 重建时系统恢复的会话列表放回字段，避免再添加一份
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // During recreation the restored fragments attach inside super.onCreate, before
        // initHomeFragment checks the field.
        if (fragment instanceof ConversationListFragment && conversationListFragment == null) {
            conversationListFragment = (ConversationListFragment) fragment;
        }
    }

    private void initHomeFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (conversationListFragment == null) {
            conversationListFragment = new ConversationListFragment();
            transaction.add(R.id.layout_im_msg_main, conversationListFragment);
        }
        // Hides and then shows the same fragment in one transaction, so it ends up visible.
        hideFragment(transaction);
        transaction.show(conversationListFragment);
        transaction.commit();
    }


    private void hideFragment(FragmentTransaction transaction) {
        if (conversationListFragment != null) {
            transaction.hide(conversationListFragment);
        }
    }
}
