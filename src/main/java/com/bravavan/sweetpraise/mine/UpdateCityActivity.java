/*
 * An activity that walks the user through a three-level region picker (province, city, district)
 * and then either returns the choice to its caller or posts it to the server. The region data
 * comes from three JSON string resources, parsed into static lists in Const only while those lists
 * are empty, so later launches reuse them. A single list view shows showList, which is swapped
 * between the provinces, shiList (the cities of the chosen province) and quList (the districts of
 * the chosen city). onItemClick moves down a level by matching parent_code, and both the title-bar
 * back and the back key move up a level. The names picked along the way are kept in shengStr,
 * shiStr and quStr until updateUserInfo uses them.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterProvinces;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.ShengResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateCityActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private AdapterProvinces adapterProvinces;

    /**
     * showList is the list the adapter is built on. shiList and quList hold the current filter
     * results, and back navigation compares showList against them to tell which level is shown.
     */
    private List<ShengResponse> shiList,quList,showList;
    /**
     * Names of the chosen province, city and district. Each starts empty and is overwritten as the
     * user picks deeper.
     */
    private String shengStr="",shiStr="",quStr="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_update_city);
        initView();
        initJsonData();
    }

    private void initView(){
        setTitles("选择地区");
        listView = (ListView) findViewById(R.id.xlv_list);
        shiList = new ArrayList<>();
        quList = new ArrayList<>();
        showList = new ArrayList<>();
        adapterProvinces = new AdapterProvinces(UpdateCityActivity.this,showList);
        listView.setAdapter(adapterProvinces);
        listView.setOnItemClickListener(this);
    }
    @Override
    public void back(View view) {
        // The level is found by testing in this order: all provinces, then all current cities,
        // then all current districts. Example: after a province is picked, showList equals
        // shiList, so the second test matches and the provinces are restored. An empty shiList or
        // quList is contained in any list, so a test against an empty list matches.
        if (showList.containsAll(Const.shengList)){
            finish();
        }else if (showList.containsAll(shiList)){
            showList.clear();
            showList.addAll(Const.shengList);
            adapterProvinces.notifyDataSetChanged();
        }else if (showList.containsAll(quList)){
            showList.clear();
            showList.addAll(shiList);
            adapterProvinces.notifyDataSetChanged();
        }else{
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same level logic as back() for the hardware back key; returning true stops the default
        // handling from finishing the activity on each press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (showList.containsAll(Const.shengList)){
                finish();
            }else if (showList.containsAll(shiList)){
                showList.clear();
                showList.addAll(Const.shengList);
                adapterProvinces.notifyDataSetChanged();
            }else if (showList.containsAll(quList)){
                showList.clear();
                showList.addAll(shiList);
                adapterProvinces.notifyDataSetChanged();
            }else{
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private void initJsonData(){

        // Only the province list is copied into showList, in both branches; cities and districts
        // stay in Const until onItemClick filters them.
        if (Const.shengList.size()==0){
            String shengJson = this.getResources().getString(R.string.sheng);
            try {
                JSONArray sjArray = new JSONArray(shengJson);
                int cLength = sjArray.length();
                for (int i=0;i<cLength;i++){
                    ShengResponse shengReponse = new Gson().
                            fromJson(sjArray.getJSONObject(i).toString(),ShengResponse.class);
                    Const.shengList.add(shengReponse);
                }
                showList.addAll(Const.shengList);
                adapterProvinces.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            showList.addAll(Const.shengList);
            adapterProvinces.notifyDataSetChanged();
        }

        // The city and district lists are cached the same way but not shown here.
        if (Const.shiAllList.size()==0){
            String shiJson = this.getResources().getString(R.string.shi);
            try {
                JSONArray sjArray = new JSONArray(shiJson);
                int cLength = sjArray.length();
                for (int i=0;i<cLength;i++){
                    ShengResponse shiReponse = new Gson().
                            fromJson(sjArray.getJSONObject(i).toString(),ShengResponse.class);
                    Const.shiAllList.add(shiReponse);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (Const.quAllList.size()==0){
            String quJson = this.getResources().getString(R.string.qu);
            try {
                JSONArray sjArray = new JSONArray(quJson);
                int cLength = sjArray.length();
                for (int i=0;i<cLength;i++){
                    ShengResponse quReponse = new Gson().
                            fromJson(sjArray.getJSONObject(i).toString(),ShengResponse.class);
                    Const.quAllList.add(quReponse);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateUserInfo() {
        // When launched with type register, only the province and city names are returned with
        // RESULT_OK; no request is sent and the district is not included.
        if (getIntent().getStringExtra("type").equals("register")){
            Intent intent = new Intent();
            intent.putExtra("sheng",shengStr);
            intent.putExtra("shi",shiStr);
            setResult(RESULT_OK,intent);
            finish();
            return;
        }
        Map<String,String> map = new HashMap<>();
        map.put("OP", "2006");
        map.put("PROVINCE",shengStr);
        map.put("CITY",shiStr);
        // The district name is sent under the key COUNTRY. A province submitted directly sends
        // an empty city and district.
        map.put("COUNTRY",quStr);
        // On success a toast is shown and the activity closes. On failure it stays open on the
        // district list so the user can pick again.
        AsynHttpRequest.httpPost(true,UpdateCityActivity.this, "http://app.host.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String msg) {
                try {
                    Utils.showToast(UpdateCityActivity.this,msg);
                    if(!shiStr.equals("")){
                        //省市区
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String returnCode, String msg) {
                Utils.showToast(UpdateCityActivity.this,msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(UpdateCityActivity.this,"请求失败或解析数据错误");
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShengResponse item = (ShengResponse) parent.getItemAtPosition(position);
        String code = item.code;
        // The level of the tapped item comes from parent_code: empty means a province, a
        // two-character code means a city, and anything longer means a district.
        if (Utils.isEmpty(item.parent_code)){
            // 这几个省级代码直接提交，不再选择市
            if (code.equals("81") || code.equals("71") || code.equals("82")){
                shengStr = item.name;
                shiStr = "";
                quStr = "";
                updateUserInfo();
            }else{
                // Cities are those whose parent_code equals the tapped province's code. Only
                // shengStr is set here; shiStr and quStr are overwritten by the later picks.
                shiList.clear();
                for (ShengResponse shi : Const.shiAllList){
                    if (code.equals(shi.parent_code)) shiList.add(shi);
                }
                showList.clear();
                showList.addAll(shiList);
                shengStr = item.name;
                adapterProvinces.notifyDataSetChanged();
            }
        }else if (item.parent_code.length()==2 ){//市
            // Districts are those whose parent_code equals the tapped city's code.
            quList.clear();
            for (ShengResponse qu : Const.quAllList){
                if (code.equals(qu.parent_code)) quList.add(qu);
            }
            showList.clear();
            showList.addAll(quList);
            shiStr = item.name;
            adapterProvinces.notifyDataSetChanged();
        }else{//区
            // Picking a district is the last step and submits at once.
            quStr = item.name;
            updateUserInfo();
        }

    }

}
