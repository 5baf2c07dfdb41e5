/*
 * Centered card for a circle member showing avatar, nickname and introduction. The "home" button
 * calls the optional listener and then opens HisPageActivity with the member's uid through the
 * host activity. The close button only dismisses.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.tools.Utils;

/**
 * 圈子成员名片：头像、昵称、简介，“查看主页”进入他的主页
 */
public class SelectCirclePeopleDialog extends Dialog implements View.OnClickListener {
    /**
     * Kept because onClick casts it to BaseFragmentActivity to navigate. The dialog must therefore
     * be created with such an activity, otherwise the home button throws ClassCastException.
     */
    private Context context;
    private String headImg, name, introduce, uid;

    private OnSelectPeopleListener onSelectPeopleListener;

    public void setOnSelectPeopleListener(OnSelectPeopleListener onSelectPeopleListener) {
        this.onSelectPeopleListener = onSelectPeopleListener;
    }

    public SelectCirclePeopleDialog(Context context, String headImg, String name, String introduce, String uid) {
        super(context, R.style.ShareDialog);
        this.context = context;
        this.headImg = headImg;
        this.name = name;
        this.introduce = introduce;
        this.uid = uid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_circle_people_dialog);
        findViewsInit();
    }

    private void findViewsInit() {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attrs.dimAmount = 0.5f;
        window.setAttributes(attrs);

        // Loads headImg into the circular avatar view and passes default_head along with it.
        Utils.showImage(context, headImg, R.drawable.default_head, (CircularImage) findViewById(R.id.ci_select_circle_people_head));
        ((TextView) findViewById(R.id.tv_select_circle_people_name)).setText(name);
        ((TextView) findViewById(R.id.tv_select_circle_people_introduce)).setText(Utils.isEmpty(introduce) ? "暂无简介" : introduce);
        findViewById(R.id.tv_select_circle_people_close).setOnClickListener(this);
        findViewById(R.id.tv_select_circle_people_home).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the home button navigates; the close button falls through to the dismiss below.
        if (v.getId() == R.id.tv_select_circle_people_home) {
            // The listener runs before the navigation starts, with the member's uid passed in the
            // intent as "uid".
            if (onSelectPeopleListener != null) {
                onSelectPeopleListener.onSelectDone();
            }
            ((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context, HisPageActivity.class).putExtra("uid", uid));
        }
        // Every click path ends here, so either button closes the card.
        dismiss();
    }

    public interface OnSelectPeopleListener {
        void onSelectDone();
    }
}
