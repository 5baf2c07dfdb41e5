/*
 * Runs the personal real-name verification screen: it loads any earlier submission, lets the user
 * pick and upload a front and a back ID-card photo, then posts the name, ID number and both
 * uploaded photo references. A tap on either photo sets isZheng. One cropped file then passes
 * through the picture dialog, PictureSelector, onActivityResult, the UploadPic task and the
 * onUpLoadImageDone callback, which stores the returned src in imgStr or imgStr2. isZheng,
 * mCropImgFilePath and loadingDialog are shared along that chain, and the callback reads them when
 * the upload returns, so they must still describe the photo being uploaded. After a successful
 * submit the status query runs again and locks the form when the record is pending or approved.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.bravavan.sweetpraise.response.AuthenPeopleResponse;
import com.bravavan.sweetpraise.tools.UploadImage;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.SelectPictureDialog;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the picture-source dialog and for the upload result, and its
 * onClick override handles the three views registered in initView.
 */
public class AuthenPeopleActivity extends BaseActivity implements SelectPictureDialog.OnSelectPictureListener,
		UploadImage.OnUploadImageDoneListener {

	private EditText etName, etCode;//姓名 ，身份证号
	private ImageView ivZheng, ivFan;//身份证正面、反面
	private TextView tvOk;
	private SelectPictureDialog selectPictureDialog;
	private UploadImage uploadImage;
	/**
	 * mCropImgFilePath holds the cropped file of the latest pick and is read both by the upload
	 * task and for the preview; imgStr and imgStr2 hold the server src for the front and back and
	 * stay null until an upload succeeds, which submitAuthen checks.
	 */
	private String mCropImgFilePath = "", imgStr, imgStr2;
	/**
	 * Set just before the picture dialog opens and read only when the upload result arrives, to
	 * decide which slot and which preview the result fills.
	 */
	private boolean isZheng = true;//判断身份证正反面 true：正面
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_authen_people);
		initView();
		// The status query runs only after initView, because its response handler fills and locks
		// the views found there.
		selectAuthen();
	}

	private void initView() {
		setTitles("用户认证");
		etName = findViewById(R.id.ed_authen_people_name);
		etCode = findViewById(R.id.ed_authen_people_code);
		ivZheng = findViewById(R.id.iv_authen_people_zheng);
		ivFan = findViewById(R.id.iv_authen_people_fan);
		tvOk = findViewById(R.id.tv_authen_people_ok);

		// One UploadImage is created here and reused for every upload, with this activity
		// receiving each result.
		uploadImage = new UploadImage(this);
		uploadImage.setOnUploadImageDoneListener(this);
		ivZheng.setOnClickListener(this);
		ivFan.setOnClickListener(this);
		tvOk.setOnClickListener(this);
	}

	/**
	 * 提示框选择图片来源
	 */
	private void showPhotoDialog() {
		// The dialog is built lazily on first use and then reused, so its listener is attached
		// only once.
		if (selectPictureDialog == null) {
			selectPictureDialog = new SelectPictureDialog(this);
			selectPictureDialog.setOnSelectPictureListener(this);
		}
		selectPictureDialog.show();
	}

	/**
	 * 用户实名认证数据查询
	 */
	public void selectAuthen() {
		Map<String, String> map = new HashMap<String, String>();
		// OP 2040 is the status query, and it is the only parameter sent.
		map.put("OP", "2040");

		AsynHttpRequest.httpPost(false, this, "http://app.api-host.example:8080/qz_api/app/api/doAction", map, AuthenPeopleResponse.class,
				new JsonHttpRepSuccessListener<AuthenPeopleResponse>() {
					@Override
					public void onRequestSuccess(AuthenPeopleResponse response, String msg) {
						try {
							// A null field in the response makes equals throw; the catch below
							// swallows it, so the form stays blank and editable.
							if (response.ISIDENTIFY.equals("true") && response.TYPE.equals("1")) { //有身份证实名认证信息
								/**实名认证状态 '0'待审核'1'正常-1'未通过*/
								if (response.STATE.equals("0")) { //待审核
									// Pending state: the submit button is hidden, the stored
									// photos are shown, the photo click listeners are dropped, and
									// the key listeners are set to null so the text fields can't
									// be edited.
									tvOk.setVisibility(View.GONE);
									Utils.showImage(AuthenPeopleActivity.this, response.PHOTO, R.drawable.default_head,
											ivZheng);
									Utils.showImage(AuthenPeopleActivity.this, response.PHOTO2, R.drawable.default_head,ivFan);
									ivZheng.setOnClickListener(null);
									ivFan.setOnClickListener(null);
									etName.setText(response.NAME);
									etName.setKeyListener(null);
									etCode.setText(response.IDCARD);
									etCode.setKeyListener(null);
									Utils.showToast(AuthenPeopleActivity.this,
											"认证信息正在审核中");
								} else if (response.STATE.equals("1")) { //已通过
									// Approved state locks the form exactly as pending does; only
									// the toast differs.
									tvOk.setVisibility(View.GONE);
									Utils.showImage(AuthenPeopleActivity.this, response.PHOTO, R.drawable.default_head,
											ivZheng);
									Utils.showImage(AuthenPeopleActivity.this, response.PHOTO2, R.drawable.default_head,ivFan);
									ivZheng.setOnClickListener(null);
									ivFan.setOnClickListener(null);
									etName.setText(response.NAME);
									etName.setKeyListener(null);
									etCode.setText(response.IDCARD);
									etCode.setKeyListener(null);
									Utils.showToast(AuthenPeopleActivity.this,
											"审核已通过");
								} else if (response.STATE.equals("-1")) { //未通过
									// Rejected state leaves the form editable and unfilled, so the
									// user must enter everything again.
									Utils.showToast(AuthenPeopleActivity.this,
											"认证失败，请重新填写验证信息");
								}
							} else if (response.ISIDENTIFY.equals("false")) { //新增数据
							} else if (response.ISIDENTIFY.equals("true") && response.TYPE.equals("2")) { //已经提交过企业认证
								// TYPE 2 marks an enterprise submission, so this screen closes
								// after the toast.
								Utils.showToast(AuthenPeopleActivity.this,
										"已提交过企业认证，请到企业认证中查看！");
								finish();
							}
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}

					// Server-reported failures and transport errors are both left without handling
					// here, so the form simply stays blank and editable.
					@Override
					public void onRequestFail(String code, String message) {
					}
				}, new JsonHttpRepFailListener() {
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
										Map<String, String> headers) {
					}
				});
	}

	/**
	 * 用户实名认证提交信息
	 */
	public void submitAuthen() {
		// Checks run in this order: front photo, back photo, name, ID number. The first missing
		// item shows its toast and stops; for example, with both photos present and an empty name,
		// only the name prompt appears.
		if (Utils.isEmpty(imgStr)) {
			Utils.showToast(this, "请上传身份证正面照片");
			return;
		}

		if (Utils.isEmpty(imgStr2)) {
			Utils.showToast(this, "请上传身份证反面照片");
			return;
		}

		final String nameStr = etName.getText().toString().trim();
		if (Utils.isEmpty(nameStr)) {
			Utils.showToast(this, "请输入姓名");
			return;
		}

		final String codeStr = etCode.getText().toString().trim();
		if (Utils.isEmpty(codeStr)) {
			Utils.showToast(this, "请输入身份证号码");
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		// OP 2041 is the submit; TYPE is fixed to 1 and the two URL keys are sent as empty
		// strings.
		map.put("OP", "2041");
		map.put("NAME", nameStr);
		map.put("IDCARD", codeStr);
		map.put("PHOTO", imgStr);
		map.put("PHOTO2", imgStr2);
		map.put("TYPE", "1"); //'1'实名认证'2'企业认证
		map.put("AUTOURL", "");
		map.put("TRADEMARKURL", "");
		AsynHttpRequest.httpPost(false, this, "http://app.api-host.example:8080/qz_api/app/api/doAction", map, Object.class,
				new JsonHttpRepSuccessListener<Object>() {
					@Override
					public void onRequestSuccess(Object response, String msg) {
						try {
							// Re-querying the status lets the new pending record lock the form and
							// hide the submit button.
							selectAuthen();
							Utils.showToast(AuthenPeopleActivity.this, msg);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}

					@Override
					public void onRequestFail(String code, String message) {
						Utils.showToast(AuthenPeopleActivity.this, message);
					}
				}, new JsonHttpRepFailListener() {
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
										Map<String, String> headers) {
						Utils.showToast(AuthenPeopleActivity.this, "请求失败或解析数据错误");
					}
				});
	}

	@Override
	public void onSelectDone(boolean fromCamera) {
		// Both branches configure the picker identically apart from camera versus gallery: one
		// image, single mode, a fixed 3:2 crop frame and no compression. cropWH 900x600 keeps that
		// ratio (900/600 = 1.5 = 3/2), and the result returns to onActivityResult under
		// CHOOSE_REQUEST.
		if (fromCamera) {
			PictureSelector.create(this)
					.openCamera(PictureMimeType.ofImage())
					.theme(R.style.picture_default_style)
					.maxSelectNum(1)
					.minSelectNum(1)
					.imageSpanCount(4)
					.selectionMode(PictureConfig.SINGLE)// 单选或多选
					.previewImage(true)// 是否可预览图片
					.previewVideo(true)// 是否可预览视频
					.enablePreviewAudio(true) // 是否可播放音频
					.isCamera(true)// 是否显示拍照按钮
					.isZoomAnim(true)// 图片列表点击 缩放效果
					.enableCrop(true)// 是否裁剪
					.compress(false)// 是否压缩
					.synOrAsy(true)//同步true或异步false 压缩
					.glideOverride(160, 160)// 列表图片加载宽高
					.withAspectRatio(3, 2)// 裁剪比例
					.hideBottomControls(true)// 是否隐藏uCrop工具栏
					.isGif(false)// 是否显示gif图片
					.freeStyleCropEnabled(false)// 裁剪框是否可拖拽
					.circleDimmedLayer(false)// 是否圆形裁剪
					.showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
					.showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
					.openClickSound(false)// 是否开启点击声音
					.selectionMedia(null)// 是否传入已选图片
					.isDragFrame(true)// 是否可拖动裁剪框(固定)
					.minimumCompressSize(100)// 小于100kb的图片不压缩
					.cropWH(900, 600)// 裁剪宽高比，设置如果大于图片本身宽高则无效
					.rotateEnabled(false) // 裁剪是否可旋转图片
					.scaleEnabled(true)// 裁剪是否可放大缩小图片
					.forResult(PictureConfig.CHOOSE_REQUEST);
		} else {
			PictureSelector.create(this)
					.openGallery(PictureMimeType.ofImage())
					.theme(R.style.picture_default_style)
					.maxSelectNum(1)
					.minSelectNum(1)
					.imageSpanCount(4)
					.selectionMode(PictureConfig.SINGLE)// 单选或多选
					.previewImage(true)// 是否可预览图片
					.previewVideo(true)// 是否可预览视频
					.enablePreviewAudio(true) // 是否可播放音频
					.isCamera(true)// 是否显示拍照按钮
					.isZoomAnim(true)// 图片列表点击 缩放效果
					.enableCrop(true)// 是否裁剪
					.compress(false)// 是否压缩
					.synOrAsy(true)//同步true或异步false 压缩
					.glideOverride(160, 160)// 列表图片加载宽高
					.withAspectRatio(3, 2)// 裁剪比例
					.hideBottomControls(true)// 是否隐藏uCrop工具栏
					.isGif(false)// 是否显示gif图片
					.freeStyleCropEnabled(false)// 裁剪框是否可拖拽
					.circleDimmedLayer(false)// 是否圆形裁剪
					.showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
					.showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
					.openClickSound(false)// 是否开启点击声音
					.selectionMedia(null)// 是否传入已选图片
					.isDragFrame(true)// 是否可拖动裁剪框(固定)
					.minimumCompressSize(100)// 小于100kb的图片不压缩
					.cropWH(900, 600)// 裁剪宽高比，设置如果大于图片本身宽高则无效
					.rotateEnabled(false) // 裁剪是否可旋转图片
					.scaleEnabled(true)// 裁剪是否可放大缩小图片
					.forResult(PictureConfig.CHOOSE_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utils.loge("onActivityResult::requestCode = " + requestCode);
		Utils.loge("onActivityResult::resultCode = " + resultCode);
		// Cancelled picks and other request codes fall through, so imgStr, imgStr2 and the
		// previews stay as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case PictureConfig.CHOOSE_REQUEST: //选择图片
					// The loading dialog is opened before the result is checked; each empty branch
					// below closes it, and otherwise onUpLoadImageDone closes it.
					loadingDialog = new LoadingDialog(this);
					loadingDialog.setInterceptBack(true).setLoadingText("加载中...").setLoadStyle(0);
					loadingDialog.show();

					List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
					if (selectList != null && selectList.size() > 0) {
						// Only the first item is used, and because cropping is enabled its cropped
						// path is what gets uploaded and previewed.
						mCropImgFilePath = selectList.get(0).getCutPath();
						if (!Utils.isEmpty(mCropImgFilePath)) {
							// The upload runs on a background AsyncTask; the string argument is
							// not read by the task.
							new UploadPic().execute("");
						} else {
							loadingDialog.close();
						}
					} else {
						loadingDialog.close();
					}
					break;
			}
		}
	}

	@Override
	public void onUpLoadImageDone(String result) {
		try {
			// An empty result counts as a failed upload; otherwise the JSON must contain DATA.src,
			// which becomes the photo reference sent by submitAuthen.
			if (!Utils.isEmpty(result)) {
				JSONObject jsonObj = new JSONObject(result);
				JSONObject dataObj = jsonObj.getJSONObject("DATA");
				if (isZheng) { //正面
					imgStr = dataObj.getString("src");
					// The preview is decoded from the local cropped file rather than downloaded
					// from the returned src.
					ivZheng.setImageBitmap(BitmapFactory.decodeFile(mCropImgFilePath));
					ivZheng.setBackground(getResources().getDrawable(R.color.white));
				} else { //反面
					imgStr2 = dataObj.getString("src");
					ivFan.setImageBitmap(BitmapFactory.decodeFile(mCropImgFilePath));
					ivFan.setBackground(getResources().getDrawable(R.color.white));
				}
			} else {
				Utils.showToast(this, "上传图片失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Closing happens after the try block, so the dialog also ends on empty or malformed
		// responses; a JSONException leaves the stored reference unchanged.
		loadingDialog.close();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
			case R.id.iv_authen_people_zheng:
				// isZheng is set before the dialog opens so that the later upload result lands in
				// the front slot; the back-photo case below sets it to false for the same reason.
				isZheng = true;
				showPhotoDialog();
				break;
			case R.id.iv_authen_people_fan:
				isZheng = false;
				showPhotoDialog();
				break;
			case R.id.tv_authen_people_ok:
				submitAuthen();
				break;
		}
	}

	/**
	 * Uploads the file at mCropImgFilePath off the main thread; the outcome reaches
	 * onUpLoadImageDone through UploadImage's listener, not through this task's return value.
	 */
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
