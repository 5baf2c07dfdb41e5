/*
 * Collects a new post's text, pictures, topic, categories and place, then sends them in one
 * request from republishSubmit. Typing @ opens a friend picker, and the ids and names it returns
 * go into cidNameMap and nameStr. The picked names are drawn as image spans in the text box, and
 * at submit matching @ mentions in the text are swapped for friend ids. Picked pictures are
 * uploaded at once, and the server paths that come back go into listSubmit, which getImageStr
 * joins for the post. Topic, category and place come back through onActivityResult from the pages
 * that onClick opens.
 */
package com.bravavan.sweetpraise.republish;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseAtActivity;
import com.bravavan.sweetpraise.adapter.AdapterAddPics;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.net.MultipartRequest;
import com.bravavan.sweetpraise.republish.Atfriend.AtPageActivity;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.MyGridView;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 发布动态
 */
public class RepublishActivity extends BaseAtActivity {
    /**
     * Shows listShow in the grid; its delete callback removes the same position from listSubmit
     * and listShow.
     */
    private AdapterAddPics adapterAddPics;
    /**
     * Server-side picture paths returned by uploadImages; getImageStr joins them for the IMG
     * field.
     */
    private List<String> listSubmit;
    /**
     * Local compressed paths of the latest picked batch only; onActivityResult clears it before
     * each upload.
     */
    private List<String> listUpload;
    /**
     * Local paths shown in the grid, appended batch after batch; a batch whose upload fails is cut
     * off the end again.
     */
    private List<String> listShow;
    private MyGridView myGridView;

    private TextView tvTopic, tvClassic, tvCity;
    private Button btnSave;
    /**
     * Category ids returned as classicIds; while empty, republishSubmit stops with a toast.
     */
    private String ids="";
    /**
     * adressStr and cityStr are set one at a time and the other is cleared, so CITY carries only
     * one of them; noStr is only displayed.
     */
    private String adressStr="",noStr="",cityStr="";
    /**
     * Request code for the friend picker, handled by the CODE_PERSON case of onActivityResult.
     */
    private static final int CODE_PERSON = 3;
    private EditText mEditText;

    /*
     * 图片上传加载对话框
     */
    private LoadingDialog ld;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_republish);
        mEditText = (EditText) findViewById(R.id.et_republish_input);
        // The filter sees each edit, so typing @ or ＠ opens the friend picker while the character
        // still goes into the text.
        mEditText.setFilters(new InputFilter[]{new MyInputFilter()});
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        setTitles("新动态");

        // The lists are created before the adapter because the adapter is given the listShow
        // reference and reads it on each refresh.
        listSubmit = new ArrayList<>();
        listUpload = new ArrayList<>();
        listShow = new ArrayList<>();
        myGridView = (MyGridView) findViewById(R.id.mgv_republish_pic);
        adapterAddPics = new AdapterAddPics(this, listShow);
        // The grid position pos is used as an index into both lists, so listSubmit must hold an
        // entry at each position shown.
        adapterAddPics.setOnDeleteDoneListener(new AdapterAddPics.OnDeleteDoneListener() {
            @Override
            public void onDeleteDone(int pos) {
                listSubmit.remove(pos);
                listShow.remove(pos);
                adapterAddPics.notifyDataSetChanged();
            }
        });
        myGridView.setAdapter(adapterAddPics);

        tvTopic = (TextView) findViewById(R.id.tv_republish_topic);
        tvClassic = (TextView) findViewById(R.id.tv_republish_classic);
        tvCity = (TextView) findViewById(R.id.tv_republish_city);
        btnSave = (Button) findViewById(R.id.btn_republish_save);
        // The activity is the click listener for all five views; onClick dispatches on the view
        // id.
        findViewById(R.id.layout_republish_topic).setOnClickListener(this);
        findViewById(R.id.layout_republish_classic).setOnClickListener(this);
        findViewById(R.id.layout_republish_city).setOnClickListener(this);
        findViewById(R.id.btn_republish_cancel).setOnClickListener(this);
        btnSave.setOnClickListener(this);

    }

    //页面返回结果，requestCode 0是话题，1是分类，2是城市，3是@好友页面，188是选择图片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are dispatched by request code; result codes 102 and 1002 are
        // handled below whatever the request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // The topic is shown wrapped in #; republishSubmit strips every # again before
                    // sending.
                    tvTopic.setText("#" + data.getStringExtra("topic") + "#");
                    break;
                case 1:
                    tvClassic.setText(data.getStringExtra("classicNames"));
                    ids = data.getStringExtra("classicIds");
                    break;
                case 2:
                    // A picked address clears the city, so CITY later sends only the address.
                    adressStr = data.getStringExtra("adress");
                    cityStr = "";
                    tvCity.setText(adressStr);
                    break;
                case CODE_PERSON:
                    // cid and name both hold space-separated lists that are paired by index; for
                    // example cid "7 9" with name "Ann Bob" maps 7 to Ann and 9 to Bob, and an id
                    // with no name at its index is skipped.
                    String cidStr = data.getStringExtra("cid");
                    String name = data.getStringExtra("name");

                    String[] strCid=cidStr.split(" ");
                    String[] strName=name.split(" ");
                    if(strCid!=null && strCid.length>0){
                        for(int i=0;i<strCid.length;i++){
                            if(strName.length>i){

                                cidNameMap.put(strCid[i],strName[i]);
                            }
                        }
                    }
                    List<String> listName = new ArrayList<String>();
                    // The current text is trimmed and split on single spaces to compare each word
                    // with the returned name.
                    String str=mEditText.getText().toString().trim();
                    String[] strs=str.split(" ");
                    for(String s : strs){
                        listName.add(s);
                    }
                    //检测是否重复@
                    for(int i=0;i<listName.size();i++){
                        if(listName.get(i).equals(name.trim())){
                            int  current =mEditText.getSelectionStart();
                            if(current>=1){
                                mEditText .getText().replace(current-1, current, "");
                            }
                            return ;
                        }
                    }
                    // nameStr gathers the picked names by plain concatenation, with no separator
                    // added here; setAtImageSpan later splits it on spaces.
                    if(nameStr==null){
                        nameStr=name;
                        Utils.loge("========"+nameStr+"======="+name);
                    }else{
                        nameStr=nameStr+name;
                        Utils.loge("========"+nameStr+"======="+name);
                    }
                    lastNameStr=name;
                    //获取焦点位置
                    int current =mEditText.getSelectionStart();
                    //在光标处插入名字
                    mEditText.getText().insert(current, lastNameStr);

                    //去除最后的@
                    if(current>=1){
                        mEditText .getText().replace(current-1, current, "");
                    }
                    // Spans are rebuilt for every name picked so far, not only the new one.
                    setAtImageSpan(nameStr);
                    break;
                case PictureConfig.CHOOSE_REQUEST:
                    // The dialog blocks back presses and is closed by the upload callbacks.
                    ld = new LoadingDialog(this);
                    ld.setInterceptBack(true)
                            .setLoadingText("加载中...")
                            .setLoadStyle(0);
                    ld.show();
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (selectList != null && selectList.size() > 0) {
                        // listUpload is cleared so that only this batch is sent, while listShow is
                        // appended so the earlier pictures stay in the grid.
                        listUpload.clear();
                        for (LocalMedia local : selectList) {
                            listUpload.add(local.getCompressPath());
                            listShow.add(local.getCompressPath());
                        }
                        uploadImages();
                    }
                    break;

            }
        }else if (resultCode==102){
            // Result 102 carries a city and clears the address, the reverse of case 2.
            cityStr = data.getStringExtra("city");
            adressStr = "";
            tvCity.setText(cityStr);
        }else if (resultCode==1002){
            // Result 1002 shows the no-location text and clears both address and city, so CITY is
            // sent empty.
            noStr = data.getStringExtra("no_city");
            adressStr = cityStr = "";
            tvCity.setText(noStr);
        }
    }
    /**
     * 已@的名字
     */
    private String nameStr;
    /**
     * The name from the latest pick, inserted at the cursor.
     */
    private String lastNameStr;
    private String selectedCids;/*选中的id拼凑*/
    /**
     * Friend id to name; a repeated id overwrites its name, and HashMap iteration sets the order
     * of ids in ATUIDS.
     */
    private Map<String, String> cidNameMap = new HashMap<String, String>();
    /*
     * 打开@好友列表
     */
    private void goAt() {
        Intent intent = new Intent(this, AtPageActivity.class);
        // The result comes back to onActivityResult under CODE_PERSON.
        startActivityForResult(intent, CODE_PERSON);
    }

    //把输入框中已@的名字显示为图片
    private void setAtImageSpan(String name) {
        // 先取出当前输入的所有内容
        String str=String.valueOf(mEditText.getText());
        if(str.endsWith("@")||str.endsWith("＠")){
            str=str.substring(0, str.length()-1);
        }
        final SpannableString ss = new SpannableString(str);

        if (name != null) {
            String[] names=name.split(" ");
            if(names!=null&&names.length>0){
                for(String n:names){
                    if(n==null||n.trim().length()<=0)
                        continue;
                    Bitmap bmp=getNameBitmap(n);
                    // indexOf finds the first occurrence only, so a name that appears twice gets
                    // one image, and a name not in the text gets none.
                    if(str.indexOf(n)>=0&&str.indexOf(n)+n.length()<=str.length()){
                        // Each span draws its name's bitmap in place of the characters from the
                        // first match to its end; SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at
                        // either edge out of the image.
                        ss.setSpan(new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {
                                       @Override
                                       public Drawable getDrawable() {
                                           Drawable drawable = new BitmapDrawable(getResources(), bmp);
                                           drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                                           return drawable;
                                       }
                                   },
                                str.indexOf(n),
                                str.indexOf(n)+n.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        // setTextKeepState replaces the text while keeping the selection, so the cursor does not
        // jump to the start.
        mEditText.setTextKeepState(ss);
    }

    /**
     * Draws the name in 40px text on a theme_blue fill, in a bitmap as wide as the measured text
     * and as tall as its bounds. The baseline sits at height minus bottom so descenders fit; for
     * bounds top -30 and bottom 8, the height is 38 and the baseline is at y 30. An empty name
     * would give a zero-width bitmap, which the caller avoids by skipping blank names.
     */
    private Bitmap getNameBitmap(String name){
        String str=""+name;
        // 获取画笔
        Paint mPaint = new Paint();
        // 设置抗锯齿
        mPaint.setAntiAlias(true);
        // 设置画笔的字体大小
        mPaint.setTextSize(40);
        Rect rect = new Rect();
        mPaint.getTextBounds(str, 0, str.length(), rect);
        // 获取字体的高
        int mFontHeight = rect.height();
        // 创建一张Bitmap
        Bitmap mBitmap = Bitmap.createBitmap((int) mPaint.measureText(str), mFontHeight, Bitmap.Config.ARGB_8888);
        // 创建一个新的画布
        Canvas mCanvas = new Canvas(mBitmap);
        //绘制背景
        mCanvas.drawColor(getResources().getColor(R.color.theme_blue));
        // 在画布上画字
        mCanvas.drawText(str, rect.left, rect.height()-rect.bottom, mPaint);
        return mBitmap;
    }
    /**
     * 输入@时打开好友列表
     */
    private class MyInputFilter implements InputFilter {

        /**
         * Returning source unchanged lets every edit through; the picker opens only when the whole
         * inserted text is one @ or ＠, so pasting "a@" does not open it.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.toString().equalsIgnoreCase("@")
                    || source.toString().equalsIgnoreCase("＠")) {
                //打开好友列表
                goAt();
            }
            return source;
        }

    }

    /**
     * Sends each file in listUpload as a "file" part in one multipart request on a new Volley
     * queue.
     */
    private void uploadImages() {
        RequestQueue mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        String newUrl = "http://app.example:8080/qz_api/app/api/updateMarkImgs";
        HashMap<String, String> params = new HashMap<String, String>();
        // size is kept final so the callbacks remove exactly this batch's count from the end of
        // listShow.
        final int size = listUpload.size();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            File file = new File(listUpload.get(i));
            files.add(file);
        }
        MultipartRequest multipartRequest = new MultipartRequest(newUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // On success, src holds comma-separated server paths; for example
                            // "a.jpg,b.jpg" adds two entries to listSubmit.
                            if(object.getString("CODE").equals("200")){
                                String src=object.getJSONObject("DATA").getString("src");
                                String[] paths = src.split(",");
                                for(int i=0;i<paths.length;i++){
                                    listSubmit.add(paths[i]);
                                }
                                adapterAddPics.notifyDataSetChanged();
                            }else{
                                Utils.showToast(RepublishActivity.this, object.getString("MSG"));
                                // The batch was not stored, so it leaves listShow too and both
                                // lists stay parallel.
                                listShow.subList(listShow.size() - size, listShow.size()).clear();
                                adapterAddPics.notifyDataSetChanged();
                            }
                            // The dialog is closed after either branch of the response.
                            ld.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An unreadable response is handled like a failed batch: its pictures
                            // leave listShow and the dialog closes.
                            listShow.subList(listShow.size() - size, listShow.size()).clear();
                            adapterAddPics.notifyDataSetChanged();
                            ld.close();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Utils.showToast(RepublishActivity.this, volleyError.getMessage());
                // A network error removes the batch from listShow in the same way.
                listShow.subList(listShow.size() - size, listShow.size()).clear();
                adapterAddPics.notifyDataSetChanged();
                ld.close();
            }
        }, "file", files, params);
        mRequestQueue.add(multipartRequest);
    }

    /**
     * Joins listSubmit with commas and no trailing comma; for example [a, b] gives "a,b", and an
     * empty list gives "", which republishSubmit rejects.
     */
    private String getImageStr() {
        int size = listSubmit.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            builder.append(listSubmit.get(i));
            if (i != size - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }
    /**
     * @用户的id
     */
    String upId = "";
    /**
     * 发表动态
     */
    public void republishSubmit() {
        try {
            //动态内容
            String content = mEditText.getText().toString();
            if (Utils.isEmpty(content)) {
                Utils.showToast(this, "请输入内容");
                return;
            }
            /*遍历Map拿到值*/
            if(cidNameMap.size()>0){
                // Each id is followed by a comma, and the last comma is cut off; ids 7 and 9 give
                // "7,9," and then "7,9". The map is non-empty here, so length is at least 2.
                StringBuilder cids= new StringBuilder();
                for (Map.Entry<String, String> entry : cidNameMap.entrySet()) {
                    String key = entry.getKey();
                    cids.append(key);
                    cids.append(",");
                }
                upId=cids.toString();
                int length=upId.length();
                upId=upId.substring(0, length-1);
                // Each match is an @ followed by the shortest run up to and including a space. A
                // match that names a picked friend is replaced by that friend's id. For example,
                // "@Ann hi" with Ann picked as id 7 becomes "!!7#hi".
                Pattern p = Pattern.compile("@(.*?) ");
                // m.group() keeps the @ and the trailing space; only the space is trimmed before
                // the comparison with a stored name.
                Matcher m=p.matcher(content);
                List<String> names=new ArrayList<String>();
                while(m.find()){
                    names.add(m.group());
                }
                int count=names.size();
                for(int i=0;i<count;i++){
                    for (Map.Entry<String, String> entry : cidNameMap.entrySet()) {
                        if (entry.getValue().equals(names.get(i).trim())) {
                            // replace swaps every occurrence of the whole match, trailing space
                            // included, not only the first one.
                            content=content.replace(names.get(i), "!!"+entry.getKey()+"#");
                        }
                    }
                }
            }
            //动态图片
            String img = getImageStr();
            if (Utils.isEmpty(img)) {
                Utils.showToast(this, "请上传图片");
                return;
            }
            // Every # is removed, so a topic whose own text contains # loses it too.
            String topic = tvTopic.getText().toString().replace("#", "");
            if (Utils.isEmpty(topic)) {
                Utils.showToast(this, "请选择话题");
                return;
            }
            if(Utils.isEmpty(ids))
            {
                Utils.showToast(this, "请选择分类");
                return;
            }

            Map<String, String> map = new HashMap<>();
            map.put("OP", "3018");
            map.put("CONTENT", content);
            map.put("IMG", img);
            map.put("CID", ids);
            map.put("TOPIC", topic);
            map.put("TAGS", "");
            // The place or the city picked last is sent; after 不显示位置 both are empty.
            map.put("CITY", adressStr+cityStr);
            map.put("ATUIDS", upId);
            map.put("VERSION", Utils.getVersionName(this));
            String url = "http://app.example:8080/qz_api/app/api/doAction";
            // The button is disabled once the checks pass so that a second tap cannot send the
            // post twice.
            btnSave.setEnabled(false);
            AsynHttpRequest.httpPost(true, this, url, map,
                    Object.class, new JsonHttpRepSuccessListener<Object>() {

                        @Override
                        public void onRequestSuccess(Object response, String message) {
                            Utils.showToast(RepublishActivity.this, message);
                            // RESULT_OK tells the opening page that the post was made.
                            setResult(RESULT_OK);
                            upId="";
                            finish();
                        }

                        @Override
                        public void onRequestFail(String code, String msg) {
                            Utils.showToast(RepublishActivity.this, msg);
                            // The button was disabled before the request, so each failure path
                            // enables it again.
                            btnSave.setEnabled(true);
                        }
                    }, new JsonHttpRepFailListener() {
                        @Override
                        public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                            Utils.showToast(RepublishActivity.this, "请求失败或解析数据错误");
                            btnSave.setEnabled(true);
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            //返回
            case R.id.btn_republish_cancel:
                finish();
                break;
            case R.id.layout_republish_topic:
                // The second argument matches request cases 0, 1 and 2 in onActivityResult, which
                // fill in the topic, category and place.
                mSwipeBackHelper.forward(TopicActivity.class, 0);
                break;
            case R.id.layout_republish_classic:
                mSwipeBackHelper.forward(ClassicActivity.class, 1);
                break;
            case R.id.layout_republish_city:
                mSwipeBackHelper.forward(LocationSearchActivity.class, 2);
                break;
            case R.id.btn_republish_save:
                republishSubmit();
                break;
        }
    }

}
