/*
 * An activity that lists the user's trees from the server, lets the user enter or scan a card code
 * to compose a tree, and opens a help page. onCreate sets up the grid, then sends two independent
 * requests: selectTree loads the tree list, and askOur stores the help URL in askStr. Composing
 * always goes through showTreeDialog, which reuses a single dialog. The dialog's listener calls
 * composeTree, and a successful compose closes the dialog and calls selectTree again so the grid
 * is refreshed. onActivityResult takes a code from a ZXing barcode scan and reopens the dialog
 * filled with it.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.activity.WebActivity;
import com.bravavan.sweetpraise.adapter.AdapterTree;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.AskOurResponse;
import com.bravavan.sweetpraise.response.TaskTreeResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.MyGridView;
import com.bravavan.sweetpraise.view.SelectTreeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class TreeComposeActivity extends BaseActivity {

    private MyGridView myGridView;
    private TextView tvSubmit;
    /**
     * The adapter is built on this list, so selectTree clears and refills it in place.
     */
    private List<TaskTreeResponse> list;
    private AdapterTree adapterTree;
    /**
     * Created on the first showTreeDialog call and kept for the life of the activity;
     * composeTree's callbacks reach into it, and composeTree is only called from this dialog's
     * listener.
     */
    private SelectTreeDialog selectTreeDialog;
    /**
     * Holds the help URL once askOur succeeds; the help button passes whatever value it has at the
     * moment of the tap.
     */
    private String askStr="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_tree_compose);
        initView();
        selectTree();
        askOur();
    }

    private void initView(){
        setTitles("我的赞树");
        myGridView = (MyGridView)findViewById(R.id.mgv_task_tree);
        list = new ArrayList<>();
        adapterTree =new AdapterTree(this,list);
        myGridView.setAdapter(adapterTree);

        tvSubmit = (TextView)findViewById(R.id.tv_compose_tree);
        // Both views route to this activity's onClick, which first calls the base class handler.
        tvSubmit.setOnClickListener(this);
        findViewById(R.id.ci_data_tree_ask).setOnClickListener(this);
    }

    public void selectTree() {
        Map<String,String> map = new HashMap<String, String>();
        map.put("OP", "2038");
        map.put("PHONE",preferences.getPhone());
        // Posts OP and the phone number stored in preferences; the array elements are decoded with
        // Gson as TaskTreeResponse.
        AsynHttpRequest.httpPost(false,TreeComposeActivity.this, "http://app.host.example:8080/qz_api/app/api/doAction", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray dataArray, String msg) {
                try {
                    int length = dataArray.length();
                    list.clear();
                    for (int i=0;i<length;i++) {
                        TaskTreeResponse response = new Gson().
                                fromJson(dataArray.getJSONObject(i).toString(), TaskTreeResponse.class);
                        list.add(response);
                    }
                    adapterTree.notifyDataSetChanged();
                    // With no trees the button shows the plain compose label and the dialog opens
                    // at once with an empty code. Otherwise the button shows the
                    // continue-composing label and no dialog opens.
                    if(list.size()==0){
                        tvSubmit.setText("合成");
                        showTreeDialog("");
                    }else{
                        tvSubmit.setText("继续合成");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so the grid keeps its previous contents.
            @Override
            public void onRequestFail(String returnCode, String msg) {
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
            }
        });
    }

    private void showTreeDialog(String code){
        // The code argument and the listener are only applied when the dialog is first built;
        // later calls just overwrite etCode, so the same listener keeps calling composeTree.
        if (selectTreeDialog==null){
            selectTreeDialog = new SelectTreeDialog(this,code);
            selectTreeDialog.setOnSelectTreeListener(new SelectTreeDialog.OnSelectTreeListener() {
                @Override
                public void onSelectDone(String cardCode) {
                    composeTree(cardCode);
                }
            });
        }else{
            selectTreeDialog.etCode.setText(code);
        }
        selectTreeDialog.show();
    }

    public void composeTree(String cardCode) {
        Map<String,String> map = new HashMap<String, String>();
        map.put("OP", "2039");
        map.put("PHONE",preferences.getPhone());
        // The entered or scanned card code is sent as CBCCODE alongside the phone number.
        map.put("CBCCODE",cardCode);
        AsynHttpRequest.httpPost(true,TreeComposeActivity.this, "http://app.host.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String msg) {
                try {
                    Utils.showToast(TreeComposeActivity.this,msg);
                    // The error line is hidden before closing, so a reopened dialog does not show
                    // a stale message. The list is then reloaded.
                    selectTreeDialog.tvNo.setVisibility(View.GONE);
                    selectTreeDialog.dismiss();
                    selectTree();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String returnCode, String msg) {
                // A server rejection leaves the dialog open and shows the server's message in
                // tvNo, so the user can correct the code and resubmit.
                selectTreeDialog.tvNo.setVisibility(View.VISIBLE);
                selectTreeDialog.tvNo.setText(msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                // Transport or parse errors only show a toast; the dialog is left as it was.
                Utils.showToast(TreeComposeActivity.this,"请求失败或解析数据错误");
            }
        });
    }


    public void askOur() {
        Map<String,String> map = new HashMap<String, String>();
        map.put("OP", "1011");
        AsynHttpRequest.httpPost(true,TreeComposeActivity.this, "http://app.host.example:8080/qz_api/app/api/doAction", map, AskOurResponse.class, new JsonHttpRepSuccessListener<AskOurResponse>() {
            @Override
            public void onRequestSuccess(AskOurResponse response, String msg) {
                try {
                    // On failure askStr keeps its previous value.
                    askStr=response.VALUE;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String returnCode, String msg) {
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results not started by IntentIntegrator, so other
        // results are ignored. A cancelled scan gives a result whose contents are null, and that
        // null is passed on as the code.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String cardCode = result.getContents();
            Utils.loge("---------+++"+cardCode);
            showTreeDialog(cardCode);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.tv_compose_tree://合成
                showTreeDialog("");
                break;
            case R.id.ci_data_tree_ask://帮助
                // WebActivity receives index 4, a help title and askStr as its url extra.
                mSwipeBackHelper.forward(new Intent(this,WebActivity.class).putExtra("index",4).putExtra("title","帮助").putExtra("url",askStr));
                break;
        }
    }
}
