/*
 * Screen that lists the comments for the item whose id comes in the "did" intent extra, and posts
 * new comments or replies to it. getComment asks the server (OP 3002) for the current page and
 * either replaces the list (page 1) or appends to it. Pull-to-refresh resets the page to 1,
 * load-more advances it, and a failed request steps it back. Tapping reply in the adapter puts a
 * reply prefix in the input box and stores the parent comment id in firstId. sendComment strips
 * that prefix, posts OP 3004 with PARENTID and then reloads page 1. Sending requires a stored user
 * id; without one the login screen opens.
 */
package com.bravavan.sweetpraise.home;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.adapter.AdapterComment;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.GetCommentResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 评论页面
 */
public class DiscussActivity extends BaseActivity implements XListView.IXListViewListener {

    private EditText mEditText;
    private XListView xListView;
    private AdapterComment adapterComment;
    private List<GetCommentResponse.ComentResponse> list;
    /**
     * One-based number of the comment page most recently requested.
     */
    private int page = 1;
    private LoadDataLayout loadDataLayout;
    /**
     * True only for the first load, so the full-screen loading state appears once; refresh,
     * load-more and the reload after sending all set it false.
     */
    private boolean showLoadDataLayout = true;
    /**
     * Reply prefix last inserted into the input; sendComment removes it from the text before
     * sending.
     */
    private String atContent = "";
    /**
     * Parent comment id sent as PARENTID; "0" marks a top-level comment. It is reset after a
     * successful send or when the prefix is deleted.
     */
    private String firstId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_comment);
        initView();
        getComment();
    }

    private void initView() {
        setTitles("评论");
        findViewById(R.id.btn_comment_send).setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.et_comment_content);
        xListView = (XListView) findViewById(R.id.xlv_comment);

        list = new ArrayList<GetCommentResponse.ComentResponse>();
        adapterComment = new AdapterComment(this, list);
        adapterComment.setOnReplyClickListener(new AdapterComment.OnReplyClickListener() {
            @Override
            public void onReplyDone(String name, String id) {
                // For a reply to name X the prefix becomes "回复X：", and the reply target's id
                // replaces any earlier one.
                atContent = "回复" + name + "：";

                mEditText.setText(atContent);
                // Puts the cursor after the prefix so typing continues the reply.
                mEditText.setSelection(mEditText.getText().toString().length());
                firstId = id;
                Utils.showInputPad(DiscussActivity.this, mEditText);
            }
        });
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // The text is checked on key-down, before the character is removed. If the field
                // still holds only a bare prefix (starting with 回复 or @ and ending with ：), one
                // backspace clears the whole field and turns the reply back into a top-level
                // comment. Text such as "回复X：hi" does not end with ：, so it is edited normally.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        String str = mEditText.getText().toString();
                        if (!Utils.isEmpty(str) && (str.startsWith("回复") && str.endsWith("："))) {
                            mEditText.setText("");
                            firstId = "0";
                        } else if (!Utils.isEmpty(str) && (str.startsWith("@") && str.endsWith("："))) {
                            mEditText.setText("");
                            firstId = "0";
                        }
                    }
                }
                // Returning false lets the delete key still get its normal handling after this
                // check.
                return false;
            }
        });
        xListView.setAdapter(adapterComment);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load-more starts disabled; only pull-to-refresh is on at first.
        xListView.setPullLoadEnable(false);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                // Reloading retries whatever page is current at the time.
                getComment();
            }
        });
    }

    public void getComment() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("OP", "3002");
        params.put("DID", getIntent().getStringExtra("did"));
        params.put("PAGE", String.valueOf(page));
        // Saves the page this request was made for, because page can change before the response
        // arrives.
        final int requestPage = page;

        AsynHttpRequest.httpPost(false, this, "http://app.service-host.example:8080/qz_api/app/api/doAction", params,
                GetCommentResponse.class, new JsonHttpRepSuccessListener<GetCommentResponse>() {
                    @Override
                    public void onRequestSuccess(GetCommentResponse result, String msg) {
                        // Drops responses for a page beyond the current one. For example, page 3
                        // is in flight, a refresh sets page to 1, then the page-3 result arrives:
                        // 3 > 1, so it is ignored.
                        if (requestPage > page) {
                            return;
                        }
                        // If DATA is null, size() throws before the list is touched, so the rows
                        // shown stay as they were and the exception is only printed.
                        try {
                            loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                            Utils.onLoad(true, result.DATA.size(), xListView);
                            // Page 1 replaces the whole list; any later page is appended to it.
                            if (requestPage == 1) {
                                list.clear();
                            }
                            list.addAll(result.DATA);

                            adapterComment.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String msg) {
                        loadDataLayout.setStatus(LoadDataLayout.ERROR);
                        loadDataLayout.setErrorText(msg);
                        Utils.onLoad(false, 0, xListView);
                        // Undoes the load-more increment so the next load-more asks for the same
                        // page again; page never drops below 1.
                        if (page > 1) page--;
                    }
                }, new JsonHttpRepFailListener() {

                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                                        Map<String, String> headers) {
                        // A transport-level error, unlike a server-reported failure, shows the
                        // no-network state without a message.
                        loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                        Utils.onLoad(false, 0, xListView);
                        if (page > 1) page--;
                    }
                });
    }


    @Override
    public void onRefresh() {
        showLoadDataLayout = false;
        page = 1;
        getComment();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page++;
        getComment();
    }

    private Map<String, String> cidNameMap = new HashMap<>();
    private String selectedCids;
    String upId = "";

    public void sendComment() {

        // Every occurrence of the reply prefix is removed, so only the user's own words are sent
        // as CONTENT.
        String briefContent = mEditText.getText().toString().replace(atContent, "");
        ArrayList<String> nameList = new ArrayList<>();
        String[] selectedNames = briefContent.split(" ");
        for (String name : selectedNames) {
            nameList.add(name);
        }
        for (int i = 0; i < nameList.size(); i++) {
            String uid = "";
            Set<Map.Entry<String, String>> entries = cidNameMap.entrySet();
            Iterator<Map.Entry<String, String>> it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String cidName = entry.getValue();
                if (cidName != null) {
                    if (cidName.equals(nameList.get(i))) {
                        uid = entry.getKey();
                    }
                }
            }
            if (Utils.isEmpty(upId))
                upId = uid;
            else {
                upId = upId + "," + uid;
                Utils.loge("--------" + upId + "--------" + uid);
            }
        }
        // Checked after the prefix is stripped, so a box that holds only a reply prefix is refused
        // with a toast.
        if (Utils.isEmpty(briefContent)) {
            Utils.showToast(this, "请输入评论内容");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("OP", "3004");
        params.put("DID", getIntent().getStringExtra("did"));
        params.put("CONTENT", briefContent);
        params.put("PARENTID", firstId);
        AsynHttpRequest.httpPost(true, this, "http://app.service-host.example:8080/qz_api/app/api/doAction", params, Object.class
                , new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object result, String msg) {
                        try {
                            Utils.showToast(DiscussActivity.this, msg);
                            // Clears the input, resets to a top-level comment, and quietly reloads
                            // page 1 so the new comment appears.
                            mEditText.setText("");
                            firstId = "0";
                            showLoadDataLayout = false;
                            page = 1;
                            getComment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String msg) {
                        // A server-reported failure only shows its message; the input and the
                        // reply target are kept for a retry.
                        Utils.showToast(DiscussActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {

                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                                        Map<String, String> headers) {
                        Utils.showToast(DiscussActivity.this, "请求失败或解析数据错误");
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_comment_send:
                // Without a stored user id the login screen opens instead of sending.
                if (Utils.isEmpty(preferences.getUserId())) {
                    mSwipeBackHelper.forward(LoginSetActivity.class);
                } else
                    sendComment();
                break;
        }
    }
}
