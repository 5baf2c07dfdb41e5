package com.bravavan.sweetpraise.msg;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;

public class IMMsgActivity extends BaseActivity{

    private ConversationListFragment conversationListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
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

    private void initHomeFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (conversationListFragment == null) {
            conversationListFragment = new ConversationListFragment();
            transaction.add(R.id.layout_im_msg_main, conversationListFragment);
        }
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
