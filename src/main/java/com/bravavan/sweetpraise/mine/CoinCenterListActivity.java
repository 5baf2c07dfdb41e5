/*
 * Shows a coin balance with a paged list of coin entries below it, plus an optional reward banner,
 * and opens the withdraw, detail, cash and pay-password screens. Loading is a chain: getCoinLeft
 * fetches the balance and on success calls getCoinList, which on success calls getUserInfo, so a
 * failure at any step stops the steps after it. All three requests share the page counter, the
 * list behind the adapter and the showLoadDataLayout flag, which decides whether LoadDataLayout
 * shows its loading state. getCoinReward runs beside the chain and only fills the reward banner
 * and the url used when it is tapped.
 */
package com.bravavan.sweetpraise.mine;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.adapter.AdapterCoinCenter;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.CoinLeftResponse;
import com.bravavan.sweetpraise.response.CoinResponse;
import com.bravavan.sweetpraise.response.HomeRewardResponse;
import com.bravavan.sweetpraise.response.UserInfoResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.ConfirmDialog;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 赞果中心列表
 */
public class CoinCenterListActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView xListView;
    /**
     * Backing list handed to adapterCoinCenter; it is only changed in place, so the adapter keeps
     * seeing the same instance.
     */
    private List<CoinResponse.Coin> list;
    /**
     * 1-based page sent as PAGE; onLoadMore raises it before requesting and a failed request
     * lowers it again, so it stays at the last page that loaded.
     */
    private int page = 1;
    private AdapterCoinCenter adapterCoinCenter;
    private LoadDataLayout loadDataLayout;
    /**
     * True for the first load and after returning from the withdraw screen; pull refresh and load
     * more set it false so the full-screen loading state is not shown over the list.
     */
    private boolean showLoadDataLayout = true;
    private TextView tvLeft, tvCash;
    /**
     * Sent as SOURCE with every list request and never changed here.
     */
    private String sourceStr = "0";
    /**
     * Created on first use by showConfirmDialog and reused after that.
     */
    private ConfirmDialog confirmDialog;
    private LinearLayout llReward;
    private ImageView ivReward;
    /**
     * Reward page address from getCoinReward; stays empty until that request succeeds.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_coin_list);
        // initView must run before the requests, because their callbacks write to the views it
        // looks up.
        initView();
        // Starts the balance, list and user-info chain; the reward request below runs on its own.
        getCoinLeft();
        getCoinReward();// 获取首页奖励
    }

    private void initView() {
        setTitles("赞果中心");
        xListView = (XListView) findViewById(R.id.xlv_coin_list);
        // 头部
        View view = getLayoutInflater().inflate(R.layout.view_coin_center, null);
        view.findViewById(R.id.layout_coin_center_copy).setOnClickListener(this);
        tvLeft = (TextView) view.findViewById(R.id.tv_coin_center_left);
        TextView tvAddress = (TextView) view.findViewById(R.id.tv_coin_center_address);
        // The same wallet value is what the copy buttons put on the clipboard.
        tvAddress.setText(preferences.getWallet());
        view.findViewById(R.id.tv_coin_center_out).setOnClickListener(this);
        view.findViewById(R.id.tv_coin_center_mingxi).setOnClickListener(this);
        view.findViewById(R.id.tv_coin_center_copy).setOnClickListener(this);
        view.findViewById(R.id.btn_coin_center_cash).setOnClickListener(this);
        list = new ArrayList<>();
        adapterCoinCenter = new AdapterCoinCenter(this, list);
        // The header with the balance, address and buttons sits above the coin rows.
        xListView.addHeaderView(view);
        xListView.setAdapter(adapterCoinCenter);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load more starts off; Utils.onLoad receives each page's row count after every load.
        xListView.setPullLoadEnable(false);
        llReward = (LinearLayout) findViewById(R.id.layout_coin_reward);
        ivReward = (ImageView) findViewById(R.id.iv_coin_reward);
        ivReward.setOnClickListener(this);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        // Both retry paths restart at the balance request with the current page, so the list
        // reloads too once the balance arrives.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getCoinLeft();
            }
        });
        findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoinLeft();
            }
        });
    }

    /**
     * Requests the balance and only on success goes on to getCoinList, so a failure or network
     * error leaves the list as it was and shows the error or no-network state.
     */
    public void getCoinLeft() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> maps = new HashMap<>();
        maps.put("OP", "2011");
        AsynHttpRequest.httpPost(false, this, "http://api.example:8080/qz_api/app/api/doAction", maps, CoinLeftResponse.class, new JsonHttpRepSuccessListener<CoinLeftResponse>() {
            @Override
            public void onRequestSuccess(CoinLeftResponse response, String msg) {
                // Any exception here, such as from a response missing fields, is printed and
                // dropped; the status may already be SUCCESS by then.
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    tvLeft.setText(String.valueOf(response.CURRENCY));
                    getCoinList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * Fetches one page using the current page and sourceStr; on success it calls getUserInfo, the
     * last step of the chain.
     */
    public void getCoinList() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> maps = new HashMap<>();
        maps.put("OP", "2014");
        maps.put("PAGE", String.valueOf(page));
        maps.put("SOURCE", sourceStr);
        AsynHttpRequest.httpPost(false, this, "http://api.example:8080/qz_api/app/api/doAction", maps, CoinResponse.class, new JsonHttpRepSuccessListener<CoinResponse>() {
            @Override
            public void onRequestSuccess(CoinResponse response, String msg) {
                try {
                    // SUCCESS is set before getUserInfo, which switches it straight back to
                    // LOADING when showLoadDataLayout is true.
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    getUserInfo();
                    Utils.onLoad(true, response.result.DATA.size(), xListView);
                    // Page 1 replaces the rows and later pages append: after a refresh the old
                    // rows stay visible until here, while page 3 adds its rows after those of
                    // pages 1 and 2.
                    if (page == 1) {
                        list.clear();
                    }
                    list.addAll(response.result.DATA);
                    adapterCoinCenter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                Utils.onLoad(false, 0, xListView);
                // Undoes the increment from onLoadMore so the next attempt asks for the same page,
                // for example a failed page 2 returns to 1; page 1 is never lowered.
                if (page > 1) page--;
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                Utils.onLoad(false, 0, xListView);
                if (page > 1) page--;
            }
        });
    }

    /**
     * 获取用户信息
     */
    public void getUserInfo() {
        // Only the loading status follows this request; the response body is not read.
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> maps = new HashMap<>();
        maps.put("OP", "3019");
        AsynHttpRequest.httpPost(false, this, "http://api.example:8080/qz_api/app/api/doAction", maps, UserInfoResponse.class, new JsonHttpRepSuccessListener<UserInfoResponse>() {
            @Override
            public void onRequestSuccess(UserInfoResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * 获取首页奖励
     */
    public void getCoinReward() {
        // Shows no loading status, and both failure handlers are empty, so on failure the banner
        // and url keep their initial state.
        Map<String, String> maps = new HashMap<>();
        maps.put("OP", "1015");
        AsynHttpRequest.httpPost(false, this, "http://api.example:8080/qz_api/app/api/doAction", maps, HomeRewardResponse.class, new JsonHttpRepSuccessListener<HomeRewardResponse>() {
            @Override
            public void onRequestSuccess(HomeRewardResponse response, String msg) {
                try {
                    // ISSHOW only decides whether the banner is visible; the image and link are
                    // set either way.
                    llReward.setVisibility(response.ISSHOW ? View.VISIBLE : View.GONE);
                    // 奖励图加载
                    Utils.showImage(CoinCenterListActivity.this, response.ICON, R.drawable.no_banner, ivReward);
                    url = response.VALUE;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {

            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {

            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull refresh goes back to page 1 and reruns the whole chain from the balance, so the
        // balance and the list both refresh.
        showLoadDataLayout = false;
        page = 1;
        getCoinLeft();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        // Load more skips the balance request and asks only for the next page.
        page++;
        getCoinList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one onClick uses to open CoinOutActivity; a successful return
        // reloads from page 1 with the loading state visible.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // 从CoinOutActivity成功返回，刷新
            showLoadDataLayout = true;
            page = 1;
            getCoinLeft();
        }
    }

    @Override
    public void back(View view) {
        String flag = getIntent().getStringExtra("flag");
        // When the flag extra is "top", MainActivity is opened before the normal back handling
        // closes this screen.
        if (!Utils.isEmpty(flag) && flag.equals("top")) {
            mSwipeBackHelper.forward(MainActivity.class);   // 回到首页
        }
        super.back(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back does the same flag check as back(), then finishes; returning true stops
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            String flag = getIntent().getStringExtra("flag");
            if (!Utils.isEmpty(flag) && flag.equals("top")) {
                mSwipeBackHelper.forward(MainActivity.class);   // 回到首页
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 设置支付密码的对话框
    private void showConfirmDialog() {
        // Built once; its confirm listener opens PayPwdUpdateActivity each time the dialog is
        // confirmed.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this, "您还未设置支付密码，是否立即设置？", "取消", "设置");
            confirmDialog.setOnConfirmDoneListener(new ConfirmDialog.OnConfirmDoneListener() {
                @Override
                public void onConfirmDone() {
                    mSwipeBackHelper.forward(PayPwdUpdateActivity.class);
                }
            });
        }
        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The request code 0 given here is what onActivityResult checks to refresh after a
            // withdrawal.
            case R.id.tv_coin_center_out:
                // 支取
                if (preferences.getPWDSW().equals("0")) {
                    // 您还未设置支付密码，是否立即设置？
                    showConfirmDialog();
                } else {
                    // 已设置支付密码，支取赞果
                    mSwipeBackHelper.forward(CoinOutActivity.class, 0);
                }
                break;
            case R.id.tv_coin_center_mingxi:
                // 明细
                mSwipeBackHelper.forward(CoinDetailsListActivity.class);
                break;
            case R.id.btn_coin_center_cash:
                // 提现
                mSwipeBackHelper.forward(CashActivity.class);
                break;
            // The copy row and the copy text share this branch.
            case R.id.layout_coin_center_copy:
            case R.id.tv_coin_center_copy:
                // 复制
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("Label", preferences.getWallet());
                cmb.setPrimaryClip(mClipData);
                Utils.showToast(this, "已复制钱包地址到剪贴板");
                break;
            case R.id.iv_coin_reward:
                // 奖励链接
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // UID and TOKEN are added as a query string after url, so a url "x" becomes
                // "x?UID=…&TOKEN=…"; if the reward request has not succeeded, url is empty and
                // only the query remains.
                Uri content_url = Uri.parse(url + "?UID=" + preferences.getUserId() + "&TOKEN=" + preferences.getToken());
                intent.setData(content_url);
                startActivity(intent);
                break;
        }
    }
}
