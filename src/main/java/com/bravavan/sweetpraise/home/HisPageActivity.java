/*
 * Shows another user's profile: it loads their profile and their posts from the same endpoint with
 * different OP values, and lets a logged-in user follow or unfollow them. The user id arrives as
 * the "uid" extra and goes with every request. The profile reply is kept in obj, which showCare
 * and careSubmit read, so the follow button does nothing until that reply arrives. Posts fill a
 * grid whose load layout shows loading, error or no-network states; reload repeats only the post
 * request. Tapping a post opens CommentActivity with its DID.
 */
package com.bravavan.sweetpraise.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.adapter.AdapterDynamic;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.HisPageResponse;
import com.bravavan.sweetpraise.response.MyDynamicResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 他的主页：资料、关注和他的动态
 */
public class HisPageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private String uid;
    /**
     * Null until getHisPage succeeds. Its ISFOCUS value is flipped locally after each successful
     * follow change instead of being fetched again.
     */
    private HisPageResponse obj;
    private CircularImage ciHead;
    private TextView tvName, tvInfo, tvIntroduce, tvCount, tvCare;
    private List<MyDynamicResponse.MyDynamic> list = new ArrayList<>();
    private AdapterDynamic adapterDynamic;
    private LoadDataLayout loadDataLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_his_page);
        uid = getIntent().getStringExtra("uid");
        setTitles("他的主页");

        ciHead = findViewById(R.id.ci_his_page_head);
        tvName = findViewById(R.id.tv_his_page_name);
        tvInfo = findViewById(R.id.tv_his_page_info);
        tvIntroduce = findViewById(R.id.tv_his_page_introduce);
        tvCount = findViewById(R.id.tv_his_page_count);
        tvCare = findViewById(R.id.tv_his_page_care);
        tvCare.setOnClickListener(this);
        // The follow button is hidden on one's own page. A null uid leaves it visible.
        tvCare.setVisibility(uid != null && uid.equals(preferences.getUserId()) ? View.GONE : View.VISIBLE);

        GridView gridView = findViewById(R.id.gv_his_page);
        adapterDynamic = new AdapterDynamic(this, list);
        gridView.setAdapter(adapterDynamic);
        gridView.setOnItemClickListener(this);
        loadDataLayout = findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getDynamic();
            }
        });

        // Both requests start together and may finish in either order; each updates its own views.
        getHisPage();
        getDynamic();
    }

    /**
     * 他的资料
     */
    private void getHisPage() {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "3032");
        params.put("USER_ID", uid);
        AsynHttpRequest.httpPost(false, this, "http://app.host.example:8080/qz_api/app/api/doAction", params, HisPageResponse.class, new JsonHttpRepSuccessListener<HisPageResponse>() {
            @Override
            public void onRequestSuccess(HisPageResponse data, String message) {
                obj = data;
                Utils.showImage(HisPageActivity.this, data.HEADIMG, R.drawable.default_head, ciHead);
                tvName.setText(data.NAME);
                // SEX "1" shows 男, "2" shows 女, and anything else 未知. For example, SEX "2" with
                // province "浙江" and city "杭州" gives "女  浙江 杭州".
                tvInfo.setText(("1".equals(data.SEX) ? "男" : "2".equals(data.SEX) ? "女" : "未知") + "  " + data.PROVINCE + " " + data.CITY);
                tvIntroduce.setText(data.INTRODUCE);
                // The three counts are joined into one line, for example "12 关注    30 粉丝    5 被赞".
                tvCount.setText(data.FOCUSNUM + " 关注    " + data.TOFOCUS + " 粉丝    " + data.PRAISENUM + " 被赞");
                showCare();
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(HisPageActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(HisPageActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * 他的动态
     */
    private void getDynamic() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> params = new HashMap<>();
        params.put("OP", "3015");
        params.put("TYPE", "1");
        params.put("ROLE", "2");
        params.put("USER_ID", uid);
        params.put("PAGE", "1");
        // Only the first page of up to 100 posts is requested, and there is no paging here.
        params.put("PAGESIZE", "100");
        AsynHttpRequest.httpPost(false, this, "http://app.host.example:8080/qz_api/app/api/doAction", params, MyDynamicResponse.class, new JsonHttpRepSuccessListener<MyDynamicResponse>() {
            @Override
            public void onRequestSuccess(MyDynamicResponse data, String message) {
                loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                // Clearing before adding makes a reload replace the grid contents instead of
                // appending to them.
                list.clear();
                if (data.DATA != null) {
                    // Each post's IMG string is overwritten in place with its first entry, so
                    // "a.jpg,b.jpg" becomes "a.jpg" and a single name stays unchanged.
                    for (MyDynamicResponse.MyDynamic d : data.DATA) {
                        d.IMG = d.IMG.split(",")[0];//IMG 为逗号分隔的多张图，封面取第一张
                    }
                    list.addAll(data.DATA);
                }
                adapterDynamic.notifyDataSetChanged();
                // The empty view appears only when no posts ended up in the list, whether DATA was
                // null or an empty array.
                findViewById(R.id.empty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onRequestFail(String code, String message) {
                // A non-200 CODE shows the server's MSG in the error state.
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                // AsynHttpRequest also sends replies it cannot parse here, so those show as no
                // network too.
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    private void showCare() {
        // ISFOCUS 1 means already followed and shows "已关注" on a dark background; any other value
        // shows "+ 关注" on yellow.
        tvCare.setText(obj.ISFOCUS == 1 ? "已关注" : "+ 关注");
        tvCare.setBackgroundResource(obj.ISFOCUS == 1 ? R.drawable.five_dark_bg : R.drawable.five_yellow_bg);
    }

    /**
     * 关注或取消关注
     */
    private void careSubmit() {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "3006");
        // The same call both follows and unfollows. For example, ISFOCUS 1 sends TYPE "0", and on
        // success ISFOCUS becomes 0.
        params.put("TYPE", obj.ISFOCUS == 1 ? "0" : "1");
        params.put("USER_ID", uid);
        // Passing true shows a loading dialog over the page while the follow request runs.
        AsynHttpRequest.httpPost(true, this, "http://app.host.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String message) {
                // The toast text is chosen before ISFOCUS is flipped, so it describes the change
                // just made.
                Utils.showToast(HisPageActivity.this, obj.ISFOCUS == 1 ? "取消关注成功" : "关注成功");
                obj.ISFOCUS = obj.ISFOCUS == 1 ? 0 : 1;
                showCare();
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(HisPageActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(HisPageActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_his_page_care) {
            // A user without a stored id is sent to the login page. If the profile has not loaded
            // yet (obj null), the click is ignored.
            if (Utils.isEmpty(preferences.getUserId())) {
                mSwipeBackHelper.forward(LoginSetActivity.class);
            } else if (obj != null) {
                careSubmit();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the grid adapter shows, so the DID belongs to the
        // tapped post.
        mSwipeBackHelper.forward(new Intent(this, CommentActivity.class).putExtra("did", list.get(position).DID));
    }
}
