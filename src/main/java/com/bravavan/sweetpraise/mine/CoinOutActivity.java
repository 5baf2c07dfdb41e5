/*
 * Shows a transfer screen: a header with the available balance and account and amount inputs sits
 * above a paged list of transfer records fetched from the server. On creation it requests both the
 * list and the balance, and when the balance arrives it requests the list again. The title-bar
 * menu checks both inputs, opens a password dialog, and once the password is fully entered posts
 * the transfer; success closes the dialog and shows a confirmation. Pull-to-refresh resets the
 * page to 1 and load-more increments it, and both switch off the full-screen loading overlay for
 * the loads that follow.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterCoinCenter;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.CoinLeftResponse;
import com.bravavan.sweetpraise.response.CoinResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.PasswordView;
import com.bravavan.sweetpraise.view.SelectDoneDialog;
import com.bravavan.sweetpraise.view.SelectPwdDialog;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoinOutActivity extends BaseActivity implements XListView.IXListViewListener {

    private LoadDataLayout loadDataLayout;
    /**
     * Starts true so the first loads cover the screen with the loading state; onRefresh and
     * onLoadMore set it false and nothing sets it back, so after any pull gesture list and balance
     * loads update without the overlay.
     */
    private boolean showLoadDataLayout = true;
    private XListView xListView;
    private TextView tvLeft;
    private EditText etAccount, etAmount;
    private List<CoinResponse.Coin> list;
    /**
     * 1-based page number sent as PAGE; page 1 replaces the list contents, higher pages append to
     * them.
     */
    private int page = 1;
    /**
     * Sent unchanged as SOURCE with every list request.
     */
    private String sourceStr = "1";
    private AdapterCoinCenter adapterCoinCenter;
    private SelectDoneDialog selectDoneDialog;
    /**
     * Created on the first showPwdDialog call and reused afterwards; submitCoinOut's callbacks
     * dereference it, so a submission has to come through that dialog.
     */
    public SelectPwdDialog selectPwdDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_list);
        initView();
        getCoinList();
        getCoinLeft();
    }

    private void initView() {
        setTitles("转账");
        setRightMenu("提交");
        xListView = (XListView) findViewById(R.id.xlv_list);
        // Inflated without a parent and added as a list header, so the balance and input fields
        // scroll together with the records.
        View topView = getLayoutInflater().inflate(R.layout.activity_coin_out, null);
        tvLeft = (TextView) topView.findViewById(R.id.tv_coin_center_out_left);
        etAccount = (EditText) topView.findViewById(R.id.et_coin_out_account);
        etAmount = (EditText) topView.findViewById(R.id.et_coin_out_amount);
        list = new ArrayList<>();
        adapterCoinCenter = new AdapterCoinCenter(this, list);
        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        xListView.addHeaderView(topView);
        xListView.setAdapter(adapterCoinCenter);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load-more starts switched off; pull-to-refresh is the gesture enabled here.
        xListView.setPullLoadEnable(false);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getCoinList();
            }
        });
        findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoinList();
            }
        });
    }

    /**
     * 获得转出列表数据
     */
    public void getCoinList() {
        // Skipped after a pull gesture, because the list then shows its own refresh indicator.
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2014");
        params.put("PAGE", String.valueOf(page));
        params.put("SOURCE", sourceStr);
        AsynHttpRequest.httpPost(false, this, "http://app.server.example:8080/qz_api/app/api/doAction", params, CoinResponse.class, new JsonHttpRepSuccessListener<CoinResponse>() {

            @Override
            public void onRequestSuccess(CoinResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    Utils.onLoad(true, response.result.DATA.size(), xListView);
                    // Page 1 means the first load or a refresh, so old rows are dropped; after two
                    // load-more calls page is 3 and that batch is appended to the rows of pages 1
                    // and 2.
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
            public void onRequestFail(String status, String msg) {
                // The server answered with a failure; the error state offers a reload, which calls
                // getCoinList again.
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
            }

        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                // Transport or parsing failure is shown as the no-network state rather than the
                // error state.
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * 获得可用余额
     */
    public void getCoinLeft() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> params = new HashMap<>();
        // The balance request carries only the operation code, with no paging.
        params.put("OP", "2011");
        AsynHttpRequest.httpPost(false, this, "http://app.server.example:8080/qz_api/app/api/doAction", params, CoinLeftResponse.class, new JsonHttpRepSuccessListener<CoinLeftResponse>() {

            @Override
            public void onRequestSuccess(CoinLeftResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    tvLeft.setText(String.valueOf(response.CURRENCY));
                    // The list is reloaded once the balance is shown, so the records match the
                    // balance just fetched.
                    getCoinList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String msg) {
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
     * 提交转账
     */
    public void submitCoinOut(String pwd) {
        // The fields are read again at submit time, and are final so the success callback can pass
        // the same values to the confirmation dialog.
        final String accountStr = etAccount.getText().toString().trim();
        if (Utils.isEmpty(accountStr)) {
            Utils.showToast(this, "请输入钱包码");
            return;
        }
        final String amountStr = etAmount.getText().toString().trim();
        if (Utils.isEmpty(amountStr)) {
            Utils.showToast(this, "请输入转账金额");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2015");
        params.put("ACCOUNT", accountStr);
        params.put("AMOUNT", amountStr);
        params.put("PAYPSW", pwd);
        // The empty Object response type means only success or failure and the message matter.
        AsynHttpRequest.httpPost(true, this, "http://app.server.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {

            @Override
            public void onRequestSuccess(Object response, String msg) {
                try {
                    // The password dialog is closed before the confirmation dialog showing the
                    // captured account and amount opens.
                    selectPwdDialog.dismiss();
                    showDoneDialog(accountStr, amountStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String msg) {
                Utils.showToast(CoinOutActivity.this, msg);
                // The entered digits are cleared so the user can type the password again; the
                // dialog stays open.
                selectPwdDialog.pwdView.clear();
            }

        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                // On a transport failure the password dialog and its input are left as they were.
                Utils.showToast(CoinOutActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * 输入支付密码
     */
    private void showPwdDialog() {
        String accountStr = etAccount.getText().toString().trim();
        if (Utils.isEmpty(accountStr)) {
            Utils.showToast(this, "请输入钱包地址");
            return;
        }
        String amountStr = etAmount.getText().toString().trim();
        if (Utils.isEmpty(amountStr)) {
            Utils.showToast(this, "请输入转出数量");
            return;
        }
        if (selectPwdDialog == null) {
            selectPwdDialog = new SelectPwdDialog(this);
            selectPwdDialog.getWindow().setWindowAnimations(R.style.mystyle);
        }
        selectPwdDialog.show();
        // Set on every show; the callback reads the password at the moment input finishes and
        // submits it straight away.
        selectPwdDialog.pwdView.setOnFinishInput(new PasswordView.OnPasswordInputFinish() {
            @Override
            public void inputFinish() {
                submitCoinOut(selectPwdDialog.pwdView.getStrPassword());
            }
        });
    }

    /**
     * 操作成功
     */
    private void showDoneDialog(String account, String amount) {
        // A new confirmation dialog is built for each successful transfer.
        selectDoneDialog = new SelectDoneDialog(this, account, amount);
        selectDoneDialog.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the title-bar menu starts a submission; every click first goes to BaseActivity
        // through super.
        if (v.getId() == R.id.tv_view_title_menu) {
            showPwdDialog();
        }
    }

    @Override
    public void onRefresh() {
        // Refresh goes back to page 1 so the success callback clears the list before adding the
        // new rows.
        showLoadDataLayout = false;
        page = 1;
        getCoinList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        // The next page is requested and appended; the page number is not rolled back if the
        // request fails.
        ++page;
        getCoinList();
    }

}
