/*
 * Hosts two tabs, followed users and fans, and shows one of two fragments in a shared container.
 * The intent supplies the title, the starting tab ("1" for followed, "2" for fans) and the counts
 * shown on the radio buttons. Checking a button creates its fragment on first use, hides both
 * fragments and shows the chosen one. The search key writes the keyword into the visible fragment,
 * resets it to page 1 and reloads. After recreation, onAttachFragment puts restored fragments back
 * in the fields so they are not added twice.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;

/**
 * 关注/粉丝
 */
public class MyFansActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup rgType;
    private RadioButton rbTypeFocu,rbTypeFans;//关注/粉丝
    private EditText etSearch;

    /**
     * Read from the "type" extra; the caller must pass it, because equals is called on it in
     * initView.
     */
    private String typeStr = "";//1：查关注者信息；2：查粉丝信息
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_fans);
        initView();
    }

    private void initView() {
        setTitles(getIntent().getStringExtra("title"));

        typeStr = getIntent().getStringExtra("type");

        rgType = (RadioGroup)findViewById(R.id.rg_mine_fans);
        rbTypeFocu = (RadioButton)findViewById(R.id.rb_mine_guanzhu);
        rbTypeFocu.setText("关注("+getIntent().getStringExtra("focusum")+")");
        rbTypeFans = (RadioButton)findViewById(R.id.rb_mine_fans);
        rbTypeFans.setText("粉丝("+getIntent().getStringExtra("fanssum")+")");
        // The listener is set before setChecked, so checking the starting button runs
        // onCheckedChanged and builds that tab. A type other than "1" or "2" checks nothing and
        // leaves the container empty.
        rgType.setOnCheckedChangeListener(this);
        rbTypeFocu.setChecked(typeStr.equals("1"));
        rbTypeFans.setChecked(typeStr.equals("2"));

        etSearch = (EditText)findViewById(R.id.et_fans_search);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles only the keyboard's search action and consumes it by returning true;
                // other actions fall through to default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Appending "" turns the Editable into a String.
                        String keyWord = etSearch.getText()+"";
                        // isVisible picks the tab on screen, since the other fragment is hidden or
                        // not yet created.
                        if(myFocusFragment!=null && myFocusFragment.isVisible()){
                            myFocusFragment.keyWord = keyWord;
                            // Resetting page to 1 makes the result replace the list instead of
                            // appending to the previous search.
                            myFocusFragment.page = 1;
                            myFocusFragment.getFocusList();
                        }else if(myFansFragment!=null && myFansFragment.isVisible()){
                            myFansFragment.keyWord = keyWord;
                            myFansFragment.page = 1;
                            myFansFragment.getFansList();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * 保存/恢复数据
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 重建时把恢复的Fragment放回字段，免得再添加一份
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Fills a field only when it is empty, so a fragment created by initFocuFragment or
        // initFansFragment is not replaced.
        if (fragment instanceof MyFocusFragment && myFocusFragment == null) {
            myFocusFragment = (MyFocusFragment) fragment;
        } else if (fragment instanceof MyFansFragment && myFansFragment == null) {
            myFansFragment = (MyFansFragment) fragment;
        }
    }


    /**
     * 初始化我关注的Fragment
     */
    private MyFocusFragment myFocusFragment;
    /**
     * Adds the fragment if it is missing, then hides both and shows this one in a single
     * transaction; show must come after hideFragment, which also hides this fragment.
     */
    private void initFocuFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (myFocusFragment == null) {
            myFocusFragment = new MyFocusFragment();
            transaction.add(R.id.fl_layout_fans, myFocusFragment);
        }
        hideFragment(transaction);
        transaction.show(myFocusFragment);
        transaction.commit();
    }

    /**
     * 初始化粉丝Fragment
     */
    private MyFansFragment myFansFragment;
    private void initFansFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (myFansFragment == null) {
            myFansFragment = new MyFansFragment();
            transaction.add(R.id.fl_layout_fans, myFansFragment);
        }
        hideFragment(transaction);
        transaction.show(myFansFragment);
        transaction.commit();
    }

    /**
     * 隐藏Fragment
     *
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (myFocusFragment != null) {
            transaction.hide(myFocusFragment);
        }
        if (myFansFragment != null) {
            transaction.hide(myFansFragment);
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id is ignored.
        switch (checkedId) {
            case R.id.rb_mine_guanzhu:
                initFocuFragment();
                break;
            case R.id.rb_mine_fans:
                initFansFragment();
                break;
        }
    }
}
