/*
 * Lets the user type a search or pick a past one, then opens SearchResultActivity with the
 * keyword. Past keywords are kept in preferences as a JSON list of strings. getHistoryAndInit
 * reads and shows them on create and on every restart, and saveHistoryAndSearch moves the keyword
 * to the end of the list and writes it back before leaving. The clear button asks for confirmation
 * before it writes an empty list.
 */
package com.bravavan.sweetpraise.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.view.ConfirmDialog;
import com.bravavan.sweetpraise.view.LineBreakLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseActivity {

    private EditText etInput;
    private RelativeLayout layoutClear;
    private LineBreakLayout lblHistory;

    private List<String> historyList;
    private ConfirmDialog confirmDialog;
    /**
     * Keyword for the next search, set from the input field or from a tapped history label.
     */
    private String keyStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_search);
        initView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading on restart shows the keyword saved by the search just made when the user comes
        // back to this screen.
        getHistoryAndInit();
    }

    private void initView() {
        setStatusBarHeight();
        etInput = (EditText) findViewById(R.id.et_search_input);
        layoutClear = (RelativeLayout) findViewById(R.id.layout_search_clear);
        lblHistory = (LineBreakLayout) findViewById(R.id.lbl_search_history);
        getHistoryAndInit();
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits; other editor actions are left
                // unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyStr = etInput.getText().toString();
                    saveHistoryAndSearch();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.iv_search_clear).setOnClickListener(this);
    }

    private void getHistoryAndInit() {
        String history = preferences.getHomeHistory();
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {
        }.getType();
        historyList = new ArrayList<>();
        // temp is null when the stored value holds no list, which leaves the history empty and
        // hides its views.
        List<String> temp = gson.fromJson(history, type);
        if (temp != null) {
            historyList.addAll(temp);
        }
        if (historyList.size() > 0) {
            // A reversed copy is shown, so the last stored entry is shown first and the stored
            // order stays.
            List<String> labels = new ArrayList<>(historyList);
            Collections.reverse(labels);
            layoutClear.setVisibility(View.VISIBLE);
            lblHistory.setVisibility(View.VISIBLE);
            lblHistory.setHistoryLabels(labels);
            // Label taps go through the same save-and-search path, so a tapped keyword also moves
            // to the most recent place.
            lblHistory.setTextOnClickListener(new LineBreakLayout.OnTextClickListener() {
                @Override
                public void onClick(String text, String position, boolean clickable) {
                    keyStr = text;
                    saveHistoryAndSearch();
                }
            });
        } else {
            layoutClear.setVisibility(View.GONE);
            lblHistory.setVisibility(View.GONE);
        }
    }

    private void saveHistoryAndSearch() {
        // Removing before adding keeps each keyword once and puts the latest search last: history
        // ["a", "b"] searched with "a" becomes ["b", "a"] and is shown as a, b.
        historyList.remove(keyStr);
        historyList.add(keyStr);
        preferences.setHomeHistory(new Gson().toJson(historyList));
        mSwipeBackHelper.forward(new Intent(this, SearchResultActivity.class).putExtra("key", keyStr));
    }

    private void showConfirmDialog() {
        // The dialog is built once and reused; its confirm action clears the in-memory list,
        // stores the empty list and hides the history views.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this, "确定要清空历史记录吗？", "取消", "确定");
            confirmDialog.setOnConfirmDoneListener(new ConfirmDialog.OnConfirmDoneListener() {
                @Override
                public void onConfirmDone() {
                    historyList.clear();
                    preferences.setHomeHistory(new Gson().toJson(historyList));
                    layoutClear.setVisibility(View.GONE);
                    lblHistory.setVisibility(View.GONE);
                }
            });
        }
        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the clear icon is handled here, after the base class has seen the click.
        switch (v.getId()) {
            case R.id.iv_search_clear:
                showConfirmDialog();
                break;
        }
    }
}
