/*
 * An activity for editing the user's nickname. It fills the field from the name extra, and tapping
 * save posts the trimmed text to the server. On success it returns the text to the caller in a
 * name extra with RESULT_OK.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class UpdateNameActivity extends BaseActivity {

    private EditText etName;
    /**
     * Holds only the initial name from the intent; updateUserInfo reads the field into its own
     * local variable instead.
     */
    private String nameStr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_update_name);
        initView();
    }

    public void initView() {
        setTitles("修改昵称");
        etName = (EditText) findViewById(R.id.et_update_name);
        nameStr = getIntent().getStringExtra("name");
        if (!Utils.isEmpty(nameStr)){
            etName.setText(nameStr);
            // Places the cursor after the prefilled text so typing continues at the end.
            etName.setSelection(nameStr.length());
        }
        findViewById(R.id.btn_update_name_save).setOnClickListener(this);

    }

    public void updateUserInfo() {
        // The text is trimmed before the check and before sending, so surrounding spaces are never
        // saved. The local is final so the success callback can return it.
        final String nameStr = etName.getText().toString().trim();
        if (Utils.isEmpty(nameStr)) {
            Utils.showToast(UpdateNameActivity.this, "请输入昵称");
            return;
        }
        Map<String,String> map = new HashMap<>();
        // Uses the same OP as the region update but sends only the NAME field.
        map.put("OP", "2006");
        map.put("NAME",nameStr);
        AsynHttpRequest.httpPost(true,UpdateNameActivity.this, "http://app.host.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String msg) {
                try {
                    Utils.showToast(UpdateNameActivity.this,msg);
                    Intent intent = new Intent();
                    intent.putExtra("name",nameStr);
                    setResult(RESULT_OK,intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String returnCode, String msg) {
                // Both failure paths only show a toast, leaving the activity open with the typed
                // text so save can be tapped again.
                Utils.showToast(UpdateNameActivity.this,msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(UpdateNameActivity.this,"请求失败或解析数据错误");
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_update_name_save://保存
                updateUserInfo();
                break;
        }
    }

}
