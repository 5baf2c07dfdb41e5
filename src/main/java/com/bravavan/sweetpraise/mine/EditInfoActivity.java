package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.UserInfoResponse;
import com.bravavan.sweetpraise.tools.UploadImage;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.SelectPictureDialog;
import com.bravavan.sweetpraise.view.SelectSexDialog;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends BaseActivity implements UploadImage.OnUploadImageDoneListener, SelectSexDialog.OnSexListener, SelectPictureDialog.OnSelectPictureListener {

    private LoadDataLayout loadDataLayout;
    private CircularImage ivHead;
    private TextView tvName, tvSex, tvTime, tvCity, tvShort;
    private SelectPictureDialog selectPictureDialog;
    private String nameStr, sexStr, timeStr, cityStr, shortStr, imgStr;
    private UploadImage uploadImage;
    private String mCropImgFilePath = "";
    private LoadingDialog ld;
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_edit_info);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getUserInfo();
    }

    private void initView() {
        setTitles("个人资料");
        ivHead = (CircularImage) findViewById(R.id.iv_edit_info_head);
        tvName = (TextView) findViewById(R.id.tv_edit_info_name);
        tvSex = (TextView) findViewById(R.id.tv_edit_info_sex);
        tvTime = (TextView) findViewById(R.id.tv_edit_info_time);
        tvTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isEdit) {
                    isEdit = false;
                    timeStr = s.toString();
                    updateUserInfo("time");
                }
            }
        });
        tvCity = (TextView) findViewById(R.id.tv_edit_info_city);
        tvShort = (TextView) findViewById(R.id.tv_edit_info_short);
        uploadImage = new UploadImage(this);
        uploadImage.setOnUploadImageDoneListener(this);
        findViewById(R.id.layout_edit_info_head).setOnClickListener(this);
        findViewById(R.id.layout_edit_info_name).setOnClickListener(this);
        findViewById(R.id.layout_edit_info_sex).setOnClickListener(this);
        findViewById(R.id.layout_edit_info_time).setOnClickListener(this);
        findViewById(R.id.layout_edit_info_city).setOnClickListener(this);
        findViewById(R.id.layout_edit_info_short).setOnClickListener(this);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getUserInfo();
            }
        });
    }

    /**
     * 获得用户信息
     */
    public void getUserInfo() {
        loadDataLayout.setStatus(10);
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2005");
        AsynHttpRequest.httpPost(false, this, "http://app.server.example:8080/qz_api/app/api/doAction", params, UserInfoResponse.class, new JsonHttpRepSuccessListener<UserInfoResponse>() {

            @Override
            public void onRequestSuccess(UserInfoResponse response, String jsonStr) {
                try {
                    loadDataLayout.setStatus(11);
                    //个人资料
                    Utils.showImage(EditInfoActivity.this, response.HEADIMG, R.drawable.default_head, ivHead);
                    nameStr = response.NAME;
                    if (nameStr.length() > 8) {
                        tvName.setText(nameStr.substring(0, 8) + "...");
                    } else {
                        tvName.setText(nameStr);
                    }
                    sexStr = response.SEX;
                    tvSex.setText(getSex(sexStr));
                    timeStr = response.BIRTH;
                    tvTime.setText(timeStr);
                    if (response.PROVINCE.equals("台湾省") || response.PROVINCE.equals("香港特别行政区") || response.PROVINCE.equals("澳门特别行政区")) {
                        tvCity.setText(response.PROVINCE);
                    } else if (response.CITY.equals("市辖区") || response.CITY.equals("县")) {
                        tvCity.setText(response.PROVINCE + "  " + response.COUNTRY);
                    } else {
                        tvCity.setText(response.PROVINCE + "  " + response.CITY + "  " + response.COUNTRY);
                    }
                    shortStr = response.INTRODUCE;
                    tvShort.setText(shortStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String msg) {
                loadDataLayout.setStatus(13);
            }

        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isNetWorkError, int errorStatusCode, byte[] responseBody, Map<String, String> header) {
                loadDataLayout.setStatus(14);
            }
        });
    }

    private String getSex(String sex) {
        if (sex.equals("1")) {
            return "男";
        } else if (sex.equals("2")) {
            return "女";
        } else {
            return "未知";
        }
    }

    private void showPhotoDialog() {
        if (selectPictureDialog == null) {
            selectPictureDialog = new SelectPictureDialog(EditInfoActivity.this);
            selectPictureDialog.setOnSelectPictureListener(EditInfoActivity.this);
        }
        selectPictureDialog.show();
    }

    public void showSexDialog() {
        String check = tvSex.getText().toString();
        SelectSexDialog selectSexDialog = new SelectSexDialog(this, check);
        selectSexDialog.setOnSexListener(this);
        selectSexDialog.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_edit_info_city:
                mSwipeBackHelper.forward(new Intent(this, UpdateCityActivity.class).putExtra("type", "info"), 2);
                break;
            case R.id.layout_edit_info_head:
                showPhotoDialog();
                break;
            case R.id.layout_edit_info_name:
                mSwipeBackHelper.forward(new Intent(this, UpdateNameActivity.class).putExtra("name", nameStr), 0);
                break;
            case R.id.layout_edit_info_sex:
                showSexDialog();
                break;
            case R.id.layout_edit_info_short:
                mSwipeBackHelper.forward(new Intent(this, UpdateShortActivity.class).putExtra("info", shortStr), 1);
                break;
            case R.id.layout_edit_info_time:
                isEdit = true;
                Utils.showDateDialog(this, tvTime);
                break;
        }
    }

    /**
     * 编辑保存用户信息
     */
    public void updateUserInfo(final String type) {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2006");
        if (type.equals("name")) {
            params.put("NAME", nameStr);
        }
        if (type.equals("sex")) {
            params.put("SEX", sexStr);
        }
        if (type.equals("head")) {
            params.put("HEADIMG", imgStr);
        }
        if (type.equals("time")) {
            params.put("BIRTH", timeStr);
        }
        if (type.equals("city")) {
            params.put("COUNTRY", cityStr);
            params.put("PROVINCE", cityStr);
            params.put("CITY", cityStr);
        }
        if (type.equals("short")) {
            params.put("INTRODUCE", shortStr);
        }
        AsynHttpRequest.httpPost(true, this, "http://app.server.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {

            @Override
            public void onRequestSuccess(Object response, String jsonStr) {
                try {
                    Utils.showToast(EditInfoActivity.this, jsonStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String msg) {
                Utils.showToast(EditInfoActivity.this, msg);
            }

        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isNetWorkError, int errorStatusCode, byte[] responseBody, Map<String, String> header) {
                Utils.showToast(EditInfoActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    @Override
    public void onSelectDone(boolean isCamera) {
        if (isCamera) {
            PictureSelector.create(this).openCamera(PictureMimeType.ofImage()) // 单独拍照
                    .theme(R.style.picture_default_style) // 主题样式设置
                    .maxSelectNum(1) // 最大图片选择数量 int
                    .minSelectNum(1) // 最小选择数量 int
                    .imageSpanCount(4) // 每行显示个数 int
                    .selectionMode(PictureConfig.SINGLE) // 单选
                    .previewImage(true) // 是否可预览图片 true or false
                    .previewVideo(true) // 是否可预览视频 true or false
                    .enablePreviewAudio(true) // 是否可播放音频 true or false
                    .isCamera(true) // 是否显示拍照按钮 true or false
                    .isZoomAnim(true) // 图片列表点击 缩放效果
                    .enableCrop(true) // 是否裁剪 true or false
                    .compress(false) // 是否压缩 true or false
                    .synOrAsy(true) //同步true或异步false 压缩
                    .glideOverride(160, 160)// glide 加载宽高
                    .withAspectRatio(1, 1) // 裁剪比例 1:1
                    .hideBottomControls(true) // 是否隐藏uCrop工具栏 true or false
                    .isGif(false) // 是否显示gif图片 true or false
                    .freeStyleCropEnabled(false) // 裁剪框是否可拖拽 true or false
                    .circleDimmedLayer(false) // 是否圆形裁剪 true or false
                    .showCropFrame(true) // 是否显示裁剪矩形边框
                    .showCropGrid(true) // 是否显示裁剪矩形网格
                    .openClickSound(false) // 是否开启点击声音 true or false
                    .selectionMedia(null)// 是否传入已选图片 List<LocalMedia> list
                    .isDragFrame(true) // 是否可拖动裁剪框(固定)
                    .minimumCompressSize(100) // 小于多少kb的图片不压缩
                    .cropWH(500, 500)// 裁剪宽高
                    .rotateEnabled(false) // 裁剪是否可旋转图片 true or false
                    .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                    .forResult(188); //结果回调onActivityResult code
        } else {
            PictureSelector.create(this).openGallery(PictureMimeType.ofImage()) // 从相册选择图片
                    .theme(R.style.picture_default_style) // 主题样式设置
                    .maxSelectNum(1) // 最大图片选择数量 int
                    .minSelectNum(1) // 最小选择数量 int
                    .imageSpanCount(4) // 每行显示个数 int
                    .selectionMode(PictureConfig.SINGLE) // 单选
                    .previewImage(true) // 是否可预览图片 true or false
                    .previewVideo(true) // 是否可预览视频 true or false
                    .enablePreviewAudio(true) // 是否可播放音频 true or false
                    .isCamera(true) // 是否显示拍照按钮 true or false
                    .isZoomAnim(true) // 图片列表点击 缩放效果
                    .enableCrop(true) // 是否裁剪 true or false
                    .compress(false) // 是否压缩 true or false
                    .synOrAsy(true) //同步true或异步false 压缩
                    .glideOverride(160, 160)// glide 加载宽高
                    .withAspectRatio(1, 1) // 裁剪比例 1:1
                    .hideBottomControls(true) // 是否隐藏uCrop工具栏 true or false
                    .isGif(false) // 是否显示gif图片 true or false
                    .freeStyleCropEnabled(false) // 裁剪框是否可拖拽 true or false
                    .circleDimmedLayer(false) // 是否圆形裁剪 true or false
                    .showCropFrame(true) // 是否显示裁剪矩形边框
                    .showCropGrid(true) // 是否显示裁剪矩形网格
                    .openClickSound(false) // 是否开启点击声音 true or false
                    .selectionMedia(null)// 是否传入已选图片 List<LocalMedia> list
                    .isDragFrame(true) // 是否可拖动裁剪框(固定)
                    .minimumCompressSize(100) // 小于多少kb的图片不压缩
                    .cropWH(500, 500)// 裁剪宽高
                    .rotateEnabled(false) // 裁剪是否可旋转图片 true or false
                    .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                    .forResult(188); //结果回调onActivityResult code
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.loge("onActivityResult::requestCode = " + requestCode);
        Utils.loge("onActivityResult::resultCode = " + resultCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    tvName.setText(data.getStringExtra("name"));
                    break;
                case 188:// 图片选择结果回调
                    ld = new LoadingDialog(this);
                    ld.setInterceptBack(true).setLoadingText("加载中...").setLoadStyle(0);
                    ld.show();
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (selectList != null && selectList.size() > 0) {
                        mCropImgFilePath = selectList.get(0).getCutPath();
                        if (!Utils.isEmpty(mCropImgFilePath)) {
                            new UploadPic().execute("");
                        } else {
                            ld.close();
                        }
                    } else {
                        ld.close();
                    }
                    break;
            }
        }
    }

    @Override
    public void onGet(String check) {
        tvSex.setText(check);
        if (check.equals("男")) {
            sexStr = "1";
        } else if (check.equals("女")) {
            sexStr = "2";
        } else {
            sexStr = "0";
        }
        updateUserInfo("sex");
    }

    @Override
    public void onUpLoadImageDone(String result) {
        try {
            if (!Utils.isEmpty(result)) {
                imgStr = new JSONObject(result).getJSONObject("DATA").getString("src");
                updateUserInfo("head");
                ivHead.setImageBitmap(BitmapFactory.decodeFile(mCropImgFilePath));
            } else {
                Utils.showToast(this, "上传图片失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ld.close();
    }

    class UploadPic extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                uploadImage.uploadFile(new File(mCropImgFilePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
