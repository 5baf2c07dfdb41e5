/*
 * Shows the details and status of a single withdrawal, identified by the "cid" string extra that
 * the record list passes in. onCreate binds the views, then getCashProgress posts a single-record
 * request and fills the text fields from the returned CashDetails. LoadDataLayout switches between
 * the loading, success, error and no-network states. A STATE of 1 is treated as completed and
 * reveals the closing line and section; any other value is shown as still processing. Reload and
 * the empty view both repeat the same request.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.CashDetailsResponse;

import java.util.HashMap;
import java.util.Map;

public class CashProgressActivity extends BaseActivity
{
    /**
     * Holds the loading, error and no-network display; its reload callback reruns getCashProgress.
     */
    private LoadDataLayout loadDataLayout;

    private TextView tvAmount;
    private TextView tvStatus;
    private TextView tvAmount2;
    private TextView tvTime1;
    private TextView tvTime2;
    private TextView tvTime3;
    private TextView tvLine;
    private TextView tvNum;
    private TextView tvTime;
    /**
     * Completion section, visible only when STATE is 1.
     */
    private LinearLayout layoutDone;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_cash_progress);
        initView();
        getCashProgress();
    }

    private void initView()
    {
        setTitles("提现进度");
        tvAmount = (TextView) findViewById(R.id.tv_cash_progress_amount);
        tvStatus = (TextView) findViewById(R.id.tv_cash_progress_status);
        tvAmount2 = (TextView) findViewById(R.id.tv_cash_progress_amount2);
        tvTime1 = (TextView) findViewById(R.id.tv_cash_progress_time1);
        tvTime2 = (TextView) findViewById(R.id.tv_cash_progress_time2);
        tvTime3 = (TextView) findViewById(R.id.tv_cash_progress_time3);
        tvLine = (TextView) findViewById(R.id.tv_cash_progress_line);
        tvNum = (TextView) findViewById(R.id.tv_cash_progress_num);
        tvTime = (TextView) findViewById(R.id.tv_cash_details_time);
        layoutDone = (LinearLayout) findViewById(R.id.layout_cash_progress_done);

        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener()
        {
            @Override
            public void onReload(View v, int status)
            {
                getCashProgress();
            }
        });
        findViewById(R.id.empty).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getCashProgress();
            }
        });
    }

    public void getCashProgress()
    {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);

        Map<String, String> param = new HashMap<>();
        param.put("OP", "5041");
        // The extra is read on every call, so reloads reuse the ID the activity was started with;
        // if the extra is missing, null goes into the map.
        param.put("ID", getIntent().getStringExtra("cid"));

        // The response is parsed straight into one CashDetails, not into the list wrapper used by
        // the record list.
        AsynHttpRequest.httpPost(false, this, "http://api.example:8080/qz_api/app/api/doAction", param,
                CashDetailsResponse.CashDetails.class,
                new JsonHttpRepSuccessListener<CashDetailsResponse.CashDetails>()
                {
                    @Override
                    public void onRequestSuccess(CashDetailsResponse.CashDetails data, String msg)
                    {
                        try
                        {
                            loadDataLayout.setStatus(LoadDataLayout.SUCCESS);

                            tvAmount.setText("\uffe5" + data.AMOUNT);
                            // Only STATE 1 counts as success; 0, 2 or any other value all read as
                            // processing.
                            tvStatus.setText(data.STATE == 1 ? "提现成功" : "处理中");
                            tvAmount2.setText(data.AMOUNT + "元提现申请已提交");
                            // The creation time fills both the first and second timeline steps;
                            // SENDDATE fills the third step and the completion-section time.
                            tvTime1.setText(data.CREATETIME);
                            tvTime2.setText(data.CREATETIME);
                            tvTime3.setText(data.SENDDATE);
                            // The line and the completion block toggle on the same STATE test:
                            // STATE 1 shows both, while STATE 0 removes both from the layout with
                            // GONE.
                            tvLine.setVisibility(data.STATE == 1 ? View.VISIBLE : View.GONE);
                            layoutDone.setVisibility(data.STATE == 1 ? View.VISIBLE : View.GONE);
                            tvNum.setText(data.WECHATID);
                            tvTime.setText(data.SENDDATE);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMsg)
                    {
                        // The server answered with an error; the ERROR state offers a reload, and
                        // fields filled by an earlier success keep their text.
                        loadDataLayout.setStatus(LoadDataLayout.ERROR);
                    }
                }, new JsonHttpRepFailListener()
                {

                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                            Map<String, String> headers)
                    {
                        // No usable response; a timeout and other transport errors end in the same
                        // state.
                        loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                    }
                });

    }
}
