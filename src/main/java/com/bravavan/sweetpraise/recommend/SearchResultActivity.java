/*
 * Hosts the search result screen for one keyword. Three fragments (all, users, circles) share one
 * container, and a radio group picks which one is visible. The keyword arrives in the launching
 * intent under "key" and is passed to each fragment as its "key" argument when that fragment is
 * first created. Submitting a new search records the keyword in a JSON history in preferences,
 * then hands an intent for a new SearchResultActivity with that keyword to mSwipeBackHelper. The
 * static instance lets the all-results fragment flip the radio group from its own views.
 */
package com.bravavan.sweetpraise.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果
 */
public class SearchResultActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy unless a newer screen has set it since. The
     * all-results fragment reaches rbUser and rbCircle through it, so it is null outside that
     * window.
     */
    public static SearchResultActivity instance;
    /**
     * Public so SearchAllFragment can check them through instance; checking one switches tabs via
     * onCheckedChanged.
     */
    public RadioButton rbUser, rbCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_search_result);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    private EditText etInput;
    /**
     * Keyword this screen shows results for; it is reassigned only when a new search is submitted.
     */
    private String keyStr;

    /**
     * Past keywords in order of last use, since saveHistoryAndSearch moves a keyword to the end;
     * loaded from preferences and written back as JSON.
     */
    private List<String> historyList;

    private void initView() {
        setStatusBarHeight();

        // The launching intent must carry "key", because its length is read a few steps below and
        // a missing extra would fail there.
        keyStr = getIntent().getStringExtra("key");

        String homeHistory = preferences.getHomeHistory();
        Gson gson = new Gson();
        // The TypeToken keeps the List<String> element type, which a plain List.class would lose
        // to erasure.
        Type type = new TypeToken<List<String>>() {
        }.getType();
        historyList = new ArrayList<>();
        // Gson yields null when there is no JSON value to parse, and the check leaves the history
        // empty in that case.
        List<String> list = gson.fromJson(homeHistory, type);
        if (null != list) {
            historyList.addAll(list);
        }

        etInput = (EditText) findViewById(R.id.et_search_result_input);
        etInput.setText(keyStr);
        // Puts the cursor after the prefilled keyword.
        etInput.setSelection(keyStr.length());
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits; other actions return false so their
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyStr = etInput.getText().toString();
                    saveHistoryAndSearch();
                    return true;
                }
                return false;
            }
        });

        rbUser = (RadioButton) findViewById(R.id.rb_search_result_user);
        rbCircle = (RadioButton) findViewById(R.id.rb_search_result_circle);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_search_result);
        radioGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.iv_search_result_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etInput.setText("");
            }
        });
        // The all-results tab is shown first; after a recreation, the restored fragment is reused
        // rather than a second one being added.
        initSearchAllFragment();
    }

    private void saveHistoryAndSearch() {
        // Removing first keeps each keyword once and moves a repeat to the end; for example, [a,
        // b] searched with a becomes [b, a].
        historyList.remove(keyStr);
        historyList.add(keyStr);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(historyList);
        preferences.setHomeHistory(jsonStr);

        // The new keyword is not pushed into the existing fragments; a new SearchResultActivity
        // intent carrying it goes to forwardAndFinish instead.
        mSwipeBackHelper.forwardAndFinish(new Intent(SearchResultActivity.this, SearchResultActivity.class)
                .putExtra("key", keyStr));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    private SearchUserFragment searchUserFragment;
    private SearchCircleFragment searchCircleFragment;
    private SearchAllFragment searchAllFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Restored fragments attach during super.onCreate, before initView runs, so the null
        // checks in the init methods already see them.
        super.onAttachFragment(fragment);
        // Fragments restored after a recreation go back into their fields, so none is added twice.
        if (fragment instanceof SearchAllFragment && searchAllFragment == null) {
            searchAllFragment = (SearchAllFragment) fragment;
        } else if (fragment instanceof SearchUserFragment && searchUserFragment == null) {
            searchUserFragment = (SearchUserFragment) fragment;
        } else if (fragment instanceof SearchCircleFragment && searchCircleFragment == null) {
            searchCircleFragment = (SearchCircleFragment) fragment;
        }
    }

    private void initSearchAllFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Created and added only on first use; later calls only change visibility, so the loaded
        // results are kept.
        if (searchAllFragment == null) {
            searchAllFragment = new SearchAllFragment();
            Bundle bundle = new Bundle();
            bundle.putString("key", keyStr);
            searchAllFragment.setArguments(bundle);
            transaction.add(R.id.layout_search_result, searchAllFragment);
        }
        // Every known fragment is hidden, including the target, and then the target is shown.
        // Because the operations apply in order, exactly that one ends up visible.
        hideFragment(transaction);
        transaction.show(searchAllFragment);
        transaction.commit();
    }

    /**
     * Same add-once, hide-all, show-one pattern as initSearchAllFragment, for the user tab.
     */
    private void initSearchUserFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (searchUserFragment == null) {
            searchUserFragment = new SearchUserFragment();
            Bundle bundle = new Bundle();
            bundle.putString("key", keyStr);
            searchUserFragment.setArguments(bundle);
            transaction.add(R.id.layout_search_result, searchUserFragment);
        }
        hideFragment(transaction);
        transaction.show(searchUserFragment);
        transaction.commit();
    }

    /**
     * Same pattern again, for the circle tab.
     */
    private void initSearchCircleFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (searchCircleFragment == null) {
            searchCircleFragment = new SearchCircleFragment();
            Bundle bundle = new Bundle();
            bundle.putString("key", keyStr);
            searchCircleFragment.setArguments(bundle);
            transaction.add(R.id.layout_search_result, searchCircleFragment);
        }
        hideFragment(transaction);
        transaction.show(searchCircleFragment);
        transaction.commit();
    }

    private void hideFragment(FragmentTransaction transaction) {
        if (searchAllFragment != null) {
            transaction.hide(searchAllFragment);
        }
        if (searchUserFragment != null) {
            transaction.hide(searchUserFragment);
        }
        if (searchCircleFragment != null) {
            transaction.hide(searchCircleFragment);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Ids outside the three tabs fall through with no change.
        switch (checkedId) {
            case R.id.rb_search_result_all:
                initSearchAllFragment();
                break;
            case R.id.rb_search_result_user:
                initSearchUserFragment();
                break;
            case R.id.rb_search_result_circle:
                initSearchCircleFragment();
                break;
        }
    }

}
