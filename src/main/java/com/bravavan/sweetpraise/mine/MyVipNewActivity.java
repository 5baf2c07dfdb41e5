/*
 * Lists up to four membership tiers from the server and lets the user buy one after confirming in
 * a dialog. getVipList posts OP 2030, parses each array element with Gson, and fills the name,
 * price and publish-times views for slots 0 to 3, storing each tier's EQUITY text and
 * USER_GRADE_ID in the matching equityN and gpidN fields. A tap on a tier row reads those fields
 * in onClick, shows SelectVipNewDialog with the equity text, and only the dialog's confirm
 * callback calls buyvip, which posts OP 2031 with the chosen grade id. The tree image opens
 * TreeComposeActivity and its close button hides both images.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.VipResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.SelectVipNewDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MyVipNewActivity extends BaseActivity {

    /**
     * Per-slot tier data written by the getVipList success callback and read by onClick; a slot
     * stays null until a response with that index arrives.
     */
    private String equity1, equity2, equity3, equity4;
    private String gpid1, gpid2, gpid3, gpid4;

    private LoadDataLayout loadDataLayout;

    private TextView tvName1, tvPrice1, tvName2, tvPrice2, tvName3, tvPrice3, tvName4, tvPrice4
            , tvName11, tvName22, tvName33, tvName44, tvTimes11, tvTimes22, tvTimes33, tvTimes44;
    private ImageView ivTree, ivClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_vip_new);
        initView();
        getVipList();
    }

    private void initView() {
        setTitles("尊贵会员");
        // The four tier rows and both tree images route through the activity's own onClick.
        findViewById(R.id.layout_vip_new_one).setOnClickListener(this);
        findViewById(R.id.layout_vip_new_two).setOnClickListener(this);
        findViewById(R.id.layout_vip_new_three).setOnClickListener(this);
        findViewById(R.id.layout_vip_new_four).setOnClickListener(this);

        tvName1 = (TextView) findViewById(R.id.tv_vip_new_name1);
        tvPrice1 = (TextView) findViewById(R.id.tv_vip_new_price1);
        tvName2 = (TextView) findViewById(R.id.tv_vip_new_name2);
        tvPrice2 = (TextView) findViewById(R.id.tv_vip_new_price2);
        tvName3 = (TextView) findViewById(R.id.tv_vip_new_name3);
        tvPrice3 = (TextView) findViewById(R.id.tv_vip_new_price3);
        tvName4 = (TextView) findViewById(R.id.tv_vip_new_name4);
        tvPrice4 = (TextView) findViewById(R.id.tv_vip_new_price4);

        tvName11 = (TextView) findViewById(R.id.tv_vip_new_name11);
        tvTimes11 = (TextView) findViewById(R.id.tv_vip_new_times11);
        tvName22 = (TextView) findViewById(R.id.tv_vip_new_name22);
        tvTimes22 = (TextView) findViewById(R.id.tv_vip_new_times22);
        tvName33 = (TextView) findViewById(R.id.tv_vip_new_name33);
        tvTimes33 = (TextView) findViewById(R.id.tv_vip_new_times33);
        tvName44 = (TextView) findViewById(R.id.tv_vip_new_name44);
        tvTimes44 = (TextView) findViewById(R.id.tv_vip_new_times44);

        ivTree = (ImageView) findViewById(R.id.iv_vip_tree);
        ivClose = (ImageView) findViewById(R.id.iv_vip_tree_close);
        ivTree.setOnClickListener(this);
        ivClose.setOnClickListener(this);

        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        // Reload reruns the full tier request, overwriting every slot that the new response
        // covers.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getVipList();
            }
        });
    }

    public void getVipList() {
        // The LOADING state is shown on every call, including reloads from the error or no-network
        // states.
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "2030");
        AsynHttpRequest.httpPost(true, this, "http://app.praise-server.example:8080/qz_api/app/api/doAction",
                map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
                    @Override
                    public void onRequestSuccess(JSONArray response, String message) {
                        try {
                            // Status is set to SUCCESS before parsing, so an exception partway
                            // through leaves earlier slots filled and later ones unchanged while
                            // the screen shows success.
                            loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                            VipResponse vipResponse;
                            int length = response.length();
                            // Array order decides the slot: element 0 fills the first row, element
                            // 3 the fourth, and any elements past index 3 are parsed but not
                            // shown. With two elements, rows three and four keep their layout text
                            // and their equity and gpid fields stay null.
                            for (int i = 0; i < length; i++) {
                                vipResponse = new Gson().fromJson(response.getJSONObject(i)
                                        .toString(), VipResponse.class);
                                if (i == 0) {
                                    tvName1.setText(vipResponse.NAME);
                                    // The price number is shown with the "赞果" unit appended, e.g.
                                    // a PRICE of 100 displays as "100赞果".
                                    tvPrice1.setText(vipResponse.PRICE + "赞果");
                                    tvName11.setText(vipResponse.NAME);
                                    // The same tier name also feeds a second set of name and
                                    // publish-times views.
                                    tvTimes11.setText(vipResponse.MAXPUBLISHTIMES);
                                    equity1 = vipResponse.EQUITY;
                                    gpid1 = vipResponse.USER_GRADE_ID;
                                } else if (i == 1) {
                                    tvName2.setText(vipResponse.NAME);
                                    tvPrice2.setText(vipResponse.PRICE + "赞果");
                                    tvName22.setText(vipResponse.NAME);
                                    tvTimes22.setText(vipResponse.MAXPUBLISHTIMES);
                                    equity2 = vipResponse.EQUITY;
                                    gpid2 = vipResponse.USER_GRADE_ID;
                                } else if (i == 2) {
                                    tvName3.setText(vipResponse.NAME);
                                    tvPrice3.setText(vipResponse.PRICE + "赞果");
                                    tvName33.setText(vipResponse.NAME);
                                    tvTimes33.setText(vipResponse.MAXPUBLISHTIMES);
                                    equity3 = vipResponse.EQUITY;
                                    gpid3 = vipResponse.USER_GRADE_ID;
                                } else if (i == 3) {
                                    tvName4.setText(vipResponse.NAME);
                                    tvPrice4.setText(vipResponse.PRICE + "赞果");
                                    tvName44.setText(vipResponse.NAME);
                                    tvTimes44.setText(vipResponse.MAXPUBLISHTIMES);
                                    equity4 = vipResponse.EQUITY;
                                    gpid4 = vipResponse.USER_GRADE_ID;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMessage) {
                        loadDataLayout.setStatus(LoadDataLayout.ERROR);
                        loadDataLayout.setErrorText(errorMessage);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                        loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                    }
                }
        );
    }

    /**
     * gpid is final so the dialog callback can capture it; the purchase request is sent only when
     * the dialog reports onSelectDone, never on merely showing it.
     */
    private void showVipDialog(String content, final String gpid) {
        SelectVipNewDialog selectVipDialog = new SelectVipNewDialog(this, content);
        selectVipDialog.setOnSelectVipListener(new SelectVipNewDialog.OnSelectVipListener() {
            @Override
            public void onSelectDone() {
                buyvip(gpid);
            }
        });
        selectVipDialog.show();
    }

    /**
     * Posts OP 2031 with the grade id as GPID; the result is only reported by toast, and no screen
     * state is reloaded afterwards.
     */
    public void buyvip(String gpid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "2031");
        map.put("GPID", gpid);
        AsynHttpRequest.httpPost(true, this, "http://app.praise-server.example:8080/qz_api/app/api/doAction",
                map, Object.class, new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object response, String message) {
                        try {
                            Utils.showToast(MyVipNewActivity.this, "领取成功");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMessage) {
                        Utils.showToast(MyVipNewActivity.this, errorMessage);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                        // Transport and parse errors share one fixed toast, while server failures
                        // show the server's own message.
                        Utils.showToast(MyVipNewActivity.this, "请求失败或解析数据错误");
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Each row passes the equity text and grade id stored for its slot by the last
            // successful getVipList.
            case R.id.layout_vip_new_one:
                showVipDialog(equity1, gpid1);
                break;
            case R.id.layout_vip_new_two:
                showVipDialog(equity2, gpid2);
                break;
            case R.id.layout_vip_new_three:
                showVipDialog(equity3, gpid3);
                break;
            case R.id.layout_vip_new_four:
                showVipDialog(equity4, gpid4);
                break;
            case R.id.iv_vip_tree:
                // Opening the tree screen goes through mSwipeBackHelper rather than a direct
                // startActivity.
                mSwipeBackHelper.forward(new Intent(this, TreeComposeActivity.class));
                break;
            case R.id.iv_vip_tree_close:
                // Hiding both the image and its close button removes the tree entry for the rest
                // of this activity instance.
                ivTree.setVisibility(View.GONE);
                ivClose.setVisibility(View.GONE);
                break;
        }
    }
}
