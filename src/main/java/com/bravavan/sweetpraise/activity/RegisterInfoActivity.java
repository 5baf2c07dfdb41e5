/*
 * Builds the registration profile screen that follows an external login. It sends the code from
 * the launching intent to the server and fills the avatar, nickname, sex and location from the
 * response, which the user can then edit before moving on. Values are kept in the string fields,
 * not only in the views, because onClick forwards them to RegisterAccountActivity. A new avatar
 * goes through the picture selector, the UploadPic background task and onUpLoadImageDone, which
 * replaces headStr with the uploaded path. The city picker and the next screen are started with
 * request codes 1 and 0, which onActivityResult tells apart.
 */
package com.bravavan.sweetpraise.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.mine.UpdateCityActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.WechatDataResponse;
import com.bravavan.sweetpraise.tools.UploadImage;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.SelectPictureDialog;
import com.bravavan.sweetpraise.view.SelectSexDialog;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册信息--微信
 */
public class RegisterInfoActivity extends BaseActivity implements SelectPictureDialog.OnSelectPictureListener, UploadImage.OnUploadImageDoneListener {
    private EditText etName;
    private TextView tvCity;
    private TextView tvSex;
    private CheckBox cbRule;
    private LoadDataLayout loadDataLayout;
    private LoadingDialog loadingDialog;

    /**
     * Whole server response, kept so the city label and the next screen can reuse its country and
     * openid; it stays null until getWechatData succeeds.
     */
    private WechatDataResponse wechatData;
    /**
     * Avatar address sent to the next screen: the response's headimgurl at first, replaced by the
     * uploaded src after a successful upload.
     */
    private String headStr;
    private String nameStr;
    /**
     * Sex as a code string ("1", "2" or another value), kept in step with the label text by
     * getWechatData and showSexDialog.
     */
    private String sexStr;
    private String provinceStr;
    private String cityStr;
    /**
     * Read from the launching intent's "code" extra and sent as CODE on every load attempt,
     * reloads included.
     */
    private String wechatCode;
    private ImageView ivHead;
    private SelectPictureDialog selectPictureDialog;//选择拍照器
    //上传的图片
    private UploadImage uploadImage;
    /**
     * Cropped image path from the picture selector, read by the background upload and again to
     * show the local bitmap once the upload reports back.
     */
    private String mCropImgFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_register_info);
        initView();
        // initView must run first, because it reads wechatCode and binds loadDataLayout, and
        // getWechatData uses both.
        getWechatData();
    }

    private void initView() {
        setTitles("");

        wechatCode = getIntent().getStringExtra("code");

        ivHead = (ImageView) findViewById(R.id.iv_register_info_head);
        // Clicks from every view registered with this listener arrive in onClick, which dispatches
        // by view id.
        ivHead.setOnClickListener(this);

        etName = (EditText) findViewById(R.id.et_register_info_name);

        tvCity = (TextView) findViewById(R.id.tv_register_info_city);
        tvCity.setOnClickListener(this);
        tvSex = (TextView) findViewById(R.id.tv_register_info_sex);
        tvSex.setOnClickListener(this);

        // The upload helper reports back through onUpLoadImageDone, so this activity registers
        // itself as its listener.
        uploadImage = new UploadImage(RegisterInfoActivity.this);
        uploadImage.setOnUploadImageDoneListener(RegisterInfoActivity.this);

        cbRule = (CheckBox) findViewById(R.id.cb_register_info_rule);

        findViewById(R.id.tv_register_info_private).setOnClickListener(this);
        findViewById(R.id.btn_register_info_next).setOnClickListener(this);

        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        // Retrying from the error or no-network state reruns the whole load with the same code.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getWechatData();
            }
        });
    }

    /**
     * 获取微信登录数据
     */
    public void getWechatData() {
        // The loading state stays until one of the callbacks below switches it to success, error
        // or no network.
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> params = new HashMap<String, String>();
        params.put("OP", "2000");
        params.put("CODE", wechatCode);
        params.put("TYPE", "1");

        // The response is parsed into WechatDataResponse. A rejected request reaches onRequestFail
        // with the server's message; the separate fail listener, which gets a timeout flag and
        // status code, shows the no-network state.
        AsynHttpRequest.httpPost(false, RegisterInfoActivity.this, "http://app.server.example:8080/qz_api/app/api/doAction", params, WechatDataResponse.class, new JsonHttpRepSuccessListener<WechatDataResponse>() {
            @Override
            public void onRequestSuccess(WechatDataResponse obj, String message) {
                // Any exception while filling the views is only printed and stops the remaining
                // fields; by then the layout has already been set to success.
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    wechatData = obj;

                    headStr = obj.headimgurl;
                    Utils.showImage(RegisterInfoActivity.this, headStr, R.drawable.default_head, ivHead);

                    nameStr = obj.nickname;
                    etName.setText(nameStr);
                    // Puts the cursor after the prefilled name, for example at index 5 for a
                    // five-character nickname.
                    etName.setSelection(nameStr.length());

                    sexStr = obj.sex;
                    // Maps the sex code to a label: "1" gives 男, "2" gives 女, anything else 未知.
                    // showSexDialog does the reverse mapping.
                    if (sexStr.equals("1")) {
                        tvSex.setText("男");
                    } else if (sexStr.equals("2")) {
                        tvSex.setText("女");
                    } else {
                        tvSex.setText("未知");
                    }

                    provinceStr = obj.province;
                    cityStr = obj.city;
                    // The label joins the parts with no separator, so country A, province B and
                    // city C show as ABC.
                    tvCity.setText(obj.country + provinceStr + cityStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode,
                                byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled city picker or picture selection leaves
        // every field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // Request 0 is the RegisterAccountActivity step started from onClick; when it
            // succeeds, this screen passes RESULT_OK to its own caller and closes.
            if (requestCode == 0) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (requestCode == 1) {
                provinceStr = data.getStringExtra("sheng");
                cityStr = data.getStringExtra("shi");
                tvCity.setText(wechatData.country + provinceStr + cityStr);
            } else if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // This dialog blocks the back key during the upload. Each path below either closes
                // it here or leaves the closing to onUpLoadImageDone.
                loadingDialog = new LoadingDialog(RegisterInfoActivity.this);
                loadingDialog.setInterceptBack(true).setLoadingText("加载中...").setLoadStyle(0);
                loadingDialog.show();
                // 图片选择结果回调
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                if (selectList != null && selectList.size() > 0) {
                    // Only the first item's cropped path is used, which matches the
                    // single-selection mode set in onSelectDone. An empty path ends without an
                    // upload.
                    mCropImgFilePath = selectList.get(0).getCutPath();
                    if (!Utils.isEmpty(mCropImgFilePath)) {
                        new UploadPic().execute("");//上传图片
                    } else {
                        loadingDialog.close();
                    }
                } else {
                    loadingDialog.close();
                }
            }
        }
    }

    /**
     * 上传照片的异步请求
     */
    class UploadPic extends AsyncTask<String, Integer, String> {
        /**
         * Runs the upload off the main thread. The result comes back through the listener rather
         * than the return value, so this returns null and failures are only printed.
         */
        @Override
        protected String doInBackground(String... details) {
            try {
                uploadImage.uploadFile(new File(mCropImgFilePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Once the task has finished it calls cancel on itself; the result is not used.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                //关闭任务
                this.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects a JSON result shaped like {"DATA":{"src":"..."}}; the src value becomes headStr and
     * the local cropped file is shown as the avatar. An empty result shows a failure toast and
     * keeps the old headStr.
     */
    @Override
    public void onUpLoadImageDone(String result) {
        try {
            if (!Utils.isEmpty(result)) {
                JSONObject object = new JSONObject(result);
                headStr = object.getJSONObject("DATA").getString("src");
                ivHead.setImageBitmap(BitmapFactory.decodeFile(mCropImgFilePath));
            } else {
                Utils.showToast(RegisterInfoActivity.this, "上传图片失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closes the dialog opened in onActivityResult after a success, an empty result or a
        // caught JSONException.
        loadingDialog.close();
    }

    public void showSexDialog() {
        String sex = tvSex.getText().toString();
        // The dialog receives the current label. The label the user picks then sets sexStr to "1"
        // for 男, "2" for 女 or "0" for anything else.
        SelectSexDialog dialog = new SelectSexDialog(this, sex);
        dialog.setOnSexListener(new SelectSexDialog.OnSexListener() {
            @Override
            public void onGet(String sex) {
                tvSex.setText(sex);
                if (sex.equals("男")) {
                    sexStr = "1";
                } else if (sex.equals("女")) {
                    sexStr = "2";
                } else {
                    sexStr = "0";
                }
            }
        });
        dialog.show();
    }

    /**
     * 选择图片dialog
     */
    private void showPhotoDialog() {
        // The dialog is created once and reused; the user's choice comes back through
        // onSelectDone.
        if (selectPictureDialog == null) {
            selectPictureDialog = new SelectPictureDialog(this);
            selectPictureDialog.setOnSelectPictureListener(this);
        }
        selectPictureDialog.show();
    }

    /**
     * 选择图片回调
     *
     * @param isPhotos true相机 false相册
     */
    @Override
    public void onSelectDone(boolean isPhotos) {
        // Both branches set up the selector the same way, a single image with a 1:1 crop at
        // 500×500. They differ only in opening the camera or the gallery, and each returns to
        // onActivityResult under CHOOSE_REQUEST.
        if (isPhotos) {
            // 拍照
            PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofImage())
                    .theme(R.style.picture_default_style)
                    .maxSelectNum(1)
                    .minSelectNum(1)
                    .imageSpanCount(4)
                    .selectionMode(PictureConfig.SINGLE)
                    .previewImage(true)
                    .previewVideo(true)// 是否可预览视频 true or false
                    .enablePreviewAudio(true) // 是否可播放音频 true or false
                    .isCamera(true)// 是否显示拍照按钮 true or false
                    .isZoomAnim(true) // 图片列表点击 缩放效果 默认true
                    .enableCrop(true)// 是否裁剪 true or false
                    .compress(false)// 是否压缩 true or false
                    .synOrAsy(true)//同步true或异步false 压缩 默认同步
                    .glideOverride(160, 160)// glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                    .withAspectRatio(1, 1)// 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                    .hideBottomControls(true)// 是否显示uCrop工具栏，默认不显示
                    .isGif(false)// 是否显示gif图片 true or false
                    .freeStyleCropEnabled(false)// 裁剪框是否可拖拽 true or false
                    .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                    .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                    .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                    .openClickSound(false)// 是否开启点击声音 true or false
                    .selectionMedia(null)// 是否传入已选图片 List<LocalMedia> list
                    .isDragFrame(true)// 是否可拖动裁剪框(固定)
                    .minimumCompressSize(100)// 小于100kb的图片不压缩
                    .cropWH(500, 500)// 裁剪宽高比，设置如果大于图片本身宽高则无效
                    .rotateEnabled(false) // 裁剪是否可旋转图片 true or false
                    .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        } else {
            // 相册
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .theme(R.style.picture_default_style)
                    .maxSelectNum(1)
                    .minSelectNum(1)
                    .imageSpanCount(4)
                    .selectionMode(PictureConfig.SINGLE)// 多选 or 单选
                    .previewImage(true)// 是否可预览图片 true or false
                    .previewVideo(true)// 是否可预览视频 true or false
                    .enablePreviewAudio(true) // 是否可播放音频 true or false
                    .isCamera(true)// 是否显示拍照按钮 true or false
                    .isZoomAnim(true) // 图片列表点击 缩放效果 默认true
                    .enableCrop(true)// 是否裁剪 true or false
                    .compress(false)// 是否压缩 true or false
                    .synOrAsy(true)//同步true或异步false 压缩 默认同步
                    .glideOverride(160, 160)// glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                    .withAspectRatio(1, 1)// 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                    .hideBottomControls(true)// 是否显示uCrop工具栏，默认不显示
                    .isGif(false)// 是否显示gif图片 true or false
                    .freeStyleCropEnabled(false)// 裁剪框是否可拖拽 true or false
                    .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                    .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                    .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                    .openClickSound(false)// 是否开启点击声音 true or false
                    .selectionMedia(null)// 是否传入已选图片 List<LocalMedia> list
                    .isDragFrame(true)// 是否可拖动裁剪框(固定)
                    .minimumCompressSize(100)// 小于100kb的图片不压缩
                    .cropWH(500, 500)// 裁剪宽高比，设置如果大于图片本身宽高则无效
                    .rotateEnabled(false) // 裁剪是否可旋转图片 true or false
                    .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_register_info_head:
                showPhotoDialog();
                break;
            case R.id.tv_register_info_sex:
                showSexDialog();
                break;
            case R.id.tv_register_info_city:
                // Starts the city picker with request code 1, which onActivityResult reads.
                mSwipeBackHelper.forward(new Intent(RegisterInfoActivity.this, UpdateCityActivity.class).putExtra("type", "register"), 1);
                break;
            case R.id.tv_register_info_private:
                mSwipeBackHelper.forward(new Intent(RegisterInfoActivity.this, WebActivity.class).putExtra("index", 2));
                break;
            case R.id.btn_register_info_next:
                // Checks run in order, the agreement box and then a non-blank trimmed name; the
                // first failure shows a toast and stops.
                if (!cbRule.isChecked()) {
                    Utils.showToast(RegisterInfoActivity.this, "请阅读并同意用户协议、隐私政策");
                    return;
                }
                nameStr = etName.getText().toString().trim();
                if (Utils.isEmpty(nameStr)) {
                    Utils.showToast(RegisterInfoActivity.this, "请输入用户名");
                    return;
                }
                // Passes the edited name and sex, headStr, the current province and city, and
                // wechatData's openid and country; the city is sent twice, as "city" and
                // "reg_city". Request code 0 lets onActivityResult close this screen once that
                // step succeeds.
                mSwipeBackHelper.forward(new Intent(RegisterInfoActivity.this, RegisterAccountActivity.class).putExtra("name", nameStr).putExtra("sex", sexStr).putExtra("code", wechatData.openid).putExtra("head", headStr).putExtra("province", provinceStr).putExtra("city", cityStr).putExtra("country", wechatData.country).putExtra("reg_city", cityStr), 0);
                break;
        }
    }
}
