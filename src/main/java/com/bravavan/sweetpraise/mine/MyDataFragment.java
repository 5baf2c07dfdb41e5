/*
 * Shows the user's data fragment. Every resume refetches the help-page address and the summary
 * figures, and a successful summary chains a second request that checks for a claimable free
 * reward. showLoadDataLayout starts true and becomes false once that second request succeeds, so
 * later getRich calls skip their own LOADING step; the chained request still sets LOADING. The
 * reward id is kept for the claim request fired from its row, and the help address is kept for the
 * help button. The other buttons open further screens through the hosting BaseFragmentActivity's
 * mSwipeBackHelper.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.activity.WebActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.AskOurResponse;
import com.bravavan.sweetpraise.response.MydataRichResponse;
import com.bravavan.sweetpraise.response.SelectCoinResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 我的数据界面
 */
public class MyDataFragment extends BaseFragment {

    /**
     * The root view is inflated once and reused, so repeated onCreateView calls return the same
     * widgets with their listeners already attached.
     */
    private View view;
    private CircularImage ciAsk;
    private LoadDataLayout loadDataLayout;
    private TextView tvIncome, tvGrowth, tvGet, tvDisGrowth, tvDisSet, tvCoin;
    private LinearLayout llCoin;
    /**
     * Gates only the LOADING status set at the start of getRich; selectintegral sets LOADING
     * regardless of this flag.
     */
    public boolean showLoadDataLayout = true;
    /**
     * Both start empty. idStr is sent as is by getintegral and askStr is opened as the help URL,
     * so each keeps its initial value until its request succeeds.
     */
    private String idStr = "", askStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * resume时调用
     */
    @Override
    public void onResume() {
        super.onResume();
        // Both requests run on every resume, not only the first, so coming back from a child
        // screen refreshes the figures and the help address.
        askOur();
        getRich();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The null check makes initView run once per fragment instance, even if the fragment's
        // view is created again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_data, null);
            initView(view);
        }
        return view;
    }

    /**
     * 初始化控件
     */
    private void initView(View v) {
        tvIncome = (TextView) v.findViewById(R.id.tv_mydata_income);
        tvGrowth = (TextView) v.findViewById(R.id.tv_mydata_growth);
        tvGet = (TextView) v.findViewById(R.id.tv_mydata_yesterday_get);
        tvDisGrowth = (TextView) v.findViewById(R.id.tv_mydata_disciple_growth);
        tvDisSet = (TextView) v.findViewById(R.id.tv_mydata_disciple_set);
        tvCoin = (TextView) v.findViewById(R.id.tv_mydata_select_coin);
        llCoin = (LinearLayout) v.findViewById(R.id.ll_mydata_integral);
        ciAsk = (CircularImage) v.findViewById(R.id.ci_data_ask);

        tvGrowth.setOnClickListener(this);
        tvGet.setOnClickListener(this);
        v.findViewById(R.id.btn_mine_vip).setOnClickListener(this);
        v.findViewById(R.id.btn_mine_circle).setOnClickListener(this);
        v.findViewById(R.id.btn_mine_coin).setOnClickListener(this);
        v.findViewById(R.id.btn_mine_task).setOnClickListener(this);
        v.findViewById(R.id.ll_mydata_integral).setOnClickListener(this);
        v.findViewById(R.id.ci_data_ask).setOnClickListener(this);
        loadDataLayout = (LoadDataLayout) v.findViewById(R.id.loadDataLayout);
        // A reload retries only getRich; the help address is fetched again only on the next
        // resume.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int type) {
                getRich();
            }
        });
    }

    /**
     * 我的数据接口
     */
    public void getRich() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> map = new HashMap<>();
        map.put("OP", "2023");
        AsynHttpRequest.httpPost(false, activity, "http://app.service.example:8080/qz_api/app/api/doAction", map,
                MydataRichResponse.class, new JsonHttpRepSuccessListener<MydataRichResponse>() {
            @Override
            public void onRequestSuccess(MydataRichResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    tvIncome.setText(String.valueOf(response.INCOMECURRENCY));
                    // Puts the YESTERDAYINTEGRAL field after the "today" label and INTEGRAL after
                    // the total label; the other three fields are shown bare.
                    tvGet.setText("今日获得：" + response.YESTERDAYINTEGRAL);
                    tvGrowth.setText("总赞花：" + response.INTEGRAL);
                    tvDisGrowth.setText(String.valueOf(response.PRENTICENUM));
                    tvDisSet.setText(String.valueOf(response.SUBINTEGRAL));
                    // The reward query runs only after the summary succeeds, so on a failed
                    // summary the reward row keeps whatever state it last had.
                    selectintegral();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                // Passes the callback's message to the error view so the server's text is shown
                // under ERROR.
                loadDataLayout.setErrorText(msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                                Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * 查询免费取赞状态接口
     */
    public void selectintegral() {
        // Unlike getRich, this always sets LOADING, even after showLoadDataLayout has gone false.
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> map = new HashMap<>();
        map.put("OP", "2028");
        AsynHttpRequest.httpPost(false, activity, "http://app.service.example:8080/qz_api/app/api/doAction", map,
                SelectCoinResponse.class, new JsonHttpRepSuccessListener<SelectCoinResponse>() {
            @Override
            public void onRequestSuccess(SelectCoinResponse response, String msg) {
                try {
                    // Clearing the flag here means only the first getRich call in the fragment's
                    // life, plus any calls before this first success, shows LOADING.
                    showLoadDataLayout = false;
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // When a reward is available, its value is shown and its ID kept. Otherwise
                    // the row is hidden and the text reset to "0", while idStr keeps any earlier
                    // ID.
                    if (response.ISHAVE) {
                        llCoin.setVisibility(View.VISIBLE);
                        // A null FRUIT throws here and is caught below, after the row was already
                        // made visible and the layout marked SUCCESS.
                        tvCoin.setText(response.FRUIT.FRUITVAL);
                        idStr = response.FRUIT.ID;
                    } else {
                        llCoin.setVisibility(View.GONE);
                        tvCoin.setText("0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * 领取免费赞接口
     */
    public void getintegral() {
        Map<String, String> map = new HashMap<>();
        map.put("OP", "2029");
        // Sends the ID saved by the latest selectintegral that reported a reward.
        map.put("ID", idStr);
        // The response body is ignored, so it is parsed only as Object; unlike the other calls
        // here, this one passes true as the first argument.
        AsynHttpRequest.httpPost(true, activity, "http://app.service.example:8080/qz_api/app/api/doAction", map,
                Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String msg) {
                try {
                    Utils.showToast(activity, "领取成功");
                    // Hides the row right after a claim without querying again; the next resume
                    // runs the full chain again and may show it.
                    llCoin.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(activity, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(activity, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * 获取帮助页面地址接口
     */
    public void askOur() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "1006");
        AsynHttpRequest.httpPost(false, activity, "http://app.service.example:8080/qz_api/app/api/doAction", map,
                AskOurResponse.class, new JsonHttpRepSuccessListener<AskOurResponse>() {
            @Override
            public void onRequestSuccess(AskOurResponse response, String msg) {
                try {
                    // Stores the help URL only; nothing is displayed until the help button uses
                    // it.
                    askStr = response.VALUE;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                // Failures here show a toast instead of touching loadDataLayout, so a failed
                // help-address fetch never hides the page.
                Utils.showToast(activity, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                                Map<String, String> headers) {
                Utils.showToast(activity, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // BaseFragment handles the click first, then this switch routes by view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_mydata_growth: // 赞花
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(PraiseFlowersActivity.class);
                break;
            case R.id.tv_mydata_yesterday_get: // 今日
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(PraiseFlowersTodayActivity.class);
                break;
            case R.id.btn_mine_vip: // vip
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(MyVipNewActivity.class);
                break;
            case R.id.btn_mine_circle: // 圈子
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(
                        new Intent(activity, MyCircleActivity.class).putExtra("name", getArguments().getString("name")));
                break;
            case R.id.btn_mine_coin: // 赞币
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(CoinCenterListActivity.class);
                break;
            case R.id.btn_mine_task: // 任务
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(TaskListActivity.class, 1);
                break;
            case R.id.ll_mydata_integral: // 免费领赞
                // Claims the reward whose ID selectintegral stored.
                getintegral();
                break;
            case R.id.ci_data_ask: // 帮助
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(
                        new Intent(activity, WebActivity.class).putExtra("index", 3)
                                .putExtra("title", "帮助").putExtra("url", askStr));
                break;
            default:
                break;
        }
    }
}
