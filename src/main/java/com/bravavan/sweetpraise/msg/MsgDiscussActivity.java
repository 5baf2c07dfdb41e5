/*
 * Hosts three comment-list fragments in one container and shows one at a time, switched from a
 * popup menu anchored under the title. Each init*Fragment method creates its fragment on first use
 * and adds it. It then hides every fragment that exists and shows the chosen one in the same
 * transaction, so switching never destroys a fragment and each keeps its loaded pages. onCreate
 * shows the all-comments fragment first. A click on the title view opens the popup, whose three
 * rows call the matching init method, update the title text and dismiss the popup.
 */
package com.bravavan.sweetpraise.msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;

public class MsgDiscussActivity extends BaseFragmentActivity {

    /**
     * One field per tab; each stays null until its fragment is first shown or restored, and the
     * null checks decide whether a transaction must add it.
     */
    private MsgDiscussAllFragment msgDiscussAllFragment;
    private MsgDiscussFocuFragment msgDiscussFocuFragment;
    private MsgDiscussMeFragment msgDiscussMeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_msg_discuss);
        initView();
        initHomeFragment();
    }

    private void initView() {
        setTitles("所有评论");
    }

    /**
     * On recreation the restored fragments go back into their fields, so the null checks below
     * find them instead of adding second copies. MsgDiscussMeFragment extends
     * MsgDiscussAllFragment, so it is tested first.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof MsgDiscussMeFragment) {
            if (msgDiscussMeFragment == null) {
                msgDiscussMeFragment = (MsgDiscussMeFragment) fragment;
            }
        } else if (fragment instanceof MsgDiscussAllFragment && msgDiscussAllFragment == null) {
            msgDiscussAllFragment = (MsgDiscussAllFragment) fragment;
        } else if (fragment instanceof MsgDiscussFocuFragment && msgDiscussFocuFragment == null) {
            msgDiscussFocuFragment = (MsgDiscussFocuFragment) fragment;
        }
    }

    private void initHomeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (msgDiscussAllFragment == null) {
            msgDiscussAllFragment = new MsgDiscussAllFragment();
            transaction.add(R.id.layout_msg_discuss_content, msgDiscussAllFragment);
        }
        // Hiding runs after the add and also covers the fragment just added; the show below still
        // wins because a transaction applies its operations in order. Example: the first switch
        // from all to me adds the me fragment, hides all and me, then shows me.
        hideFragment(transaction);
        transaction.show(msgDiscussAllFragment);
        transaction.commit();
    }

    private void initMeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (msgDiscussMeFragment == null) {
            msgDiscussMeFragment = new MsgDiscussMeFragment();
            transaction.add(R.id.layout_msg_discuss_content, msgDiscussMeFragment);
        }
        hideFragment(transaction);
        transaction.show(msgDiscussMeFragment);
        transaction.commit();
    }

    private void initFocuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (msgDiscussFocuFragment == null) {
            msgDiscussFocuFragment = new MsgDiscussFocuFragment();
            transaction.add(R.id.layout_msg_discuss_content, msgDiscussFocuFragment);
        }
        hideFragment(transaction);
        transaction.show(msgDiscussFocuFragment);
        transaction.commit();
    }

    /**
     * Hides whichever of the three fragments exist; null fields are skipped because those
     * fragments were never added.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (msgDiscussAllFragment != null) {
            transaction.hide(msgDiscussAllFragment);
        }
        if (msgDiscussFocuFragment != null) {
            transaction.hide(msgDiscussFocuFragment);
        }
        if (msgDiscussMeFragment != null) {
            transaction.hide(msgDiscussMeFragment);
        }
    }

    private PopupWindow popupWindow;

    private void showPopupWindow() {
        // The popup and its row listeners are built once and reused on later title clicks.
        if (popupWindow == null) {
            View contentView = LayoutInflater.from(MsgDiscussActivity.this).inflate(R.layout.view_file_add, null);
            // The final true makes the popup focusable, so it receives key events such as back
            // while it is open.
            popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves every touch to the popup's normal handling.
                    return false;
                }
            });
            // A background drawable is set; PopupWindow needs one on older platform versions
            // before an outside touch or a back press dismisses it.
            popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.touming));
            contentView.findViewById(R.id.tv_file_add_all).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each row switches the fragment first, then rewrites the title text to match
                    // and closes the popup.
                    initHomeFragment();
                    titleTv.setText("所有评论");
                    popupWindow.dismiss();
                }
            });
            contentView.findViewById(R.id.tv_file_add_focu).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    initFocuFragment();
                    titleTv.setText("关注人的");
                    popupWindow.dismiss();
                }
            });
            contentView.findViewById(R.id.tv_file_add_me).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    initMeFragment();
                    titleTv.setText("我发出的");
                    popupWindow.dismiss();
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                }
            });
        }
        // Shown under the title view, shifted 40 pixels to the left.
        popupWindow.showAsDropDown(titleTv, -40, 0);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; only the title view opens the popup here.
        super.onClick(v);
        if (v.getId() == R.id.tv_view_title) {
            showPopupWindow();
        }
    }
}
