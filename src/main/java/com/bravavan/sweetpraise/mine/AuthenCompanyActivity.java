/*
 * A screen for submitting an organization verification, made up of a name, an organization code
 * and up to three photos. On creation it asks the server for the current verification status. If a
 * type-2 request is pending or approved, it fills the form, locks it and hides the submit button.
 * A type-1 request closes the screen. Tapping a photo slot stores its index in photoIndex and
 * opens the picker; the cropped file goes to UploadImage, and the upload callback writes the
 * returned src into the imgStr field for that slot. Submit validates the form, posts it, then
 * repeats the status query.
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

public class AuthenCompanyActivity extends BaseActivity implements //
		SelectPictureDialog.OnSelectPictureListener,//
		UploadImage.OnUploadImageDoneListener
{
	/**
	 * Built on the first photo tap and reused for later taps; the activity itself receives the
	 * choice through onSelectDone.
	 */
	private SelectPictureDialog	selectPictureDialog;
	private ImageView			ivPhoto1, ivPhoto2, ivPhoto3;								// 上传图片
	private EditText			etName, etCode;												// 认证名称与组织机构代码
	private TextView			tvOk;
	/**
	 * Cropped file from the latest pick. UploadPic reads it on a background thread and
	 * onUpLoadImageDone decodes it again, so it must still hold the same pick when the upload
	 * callback arrives.
	 */
	private String				mCropImgFilePath	= "";
	/**
	 * Server src values taken from upload responses. imgStr is required by submitAuthen; imgStr2
	 * and imgStr3 are sent even when they are still empty.
	 */
	private String				imgStr				= "", imgStr2 = "", imgStr3 = "";
	/**
	 * Created in onActivityResult for each successful pick, and closed either there when no crop
	 * path exists or in onUpLoadImageDone.
	 */
	private LoadingDialog		ld;
	/**
	 * Slot targeted by the current pick ("1", "2" or "3"), set in onClick before the dialog opens.
	 * If it holds any other value, the upload result is discarded but the loading dialog still
	 * closes.
	 */
	private String				photoIndex			= "";
	private UploadImage			uploadImage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_authen_company);

		initView();
		// Runs after initView because the response handler writes into the views that initView
		// binds.
		selectAuthen();
	}

	private void showPhotoDialog()
	{
		if (null == selectPictureDialog)
		{
			selectPictureDialog = new SelectPictureDialog(this);
			selectPictureDialog.setOnSelectPictureListener(this);
		}
		selectPictureDialog.show();
	}

	private void initView()
	{
		setTitles("企业认证");
		etName = (EditText) findViewById(R.id.et_authen_company_name);
		etCode = (EditText) findViewById(R.id.et_authen_company_code);
		ivPhoto1 = (ImageView) findViewById(R.id.iv_authen_company_photo_1);
		ivPhoto2 = (ImageView) findViewById(R.id.iv_authen_company_photo_2);
		ivPhoto3 = (ImageView) findViewById(R.id.iv_authen_company_photo_3);
		tvOk = (TextView) findViewById(R.id.tv_authen_company_ok);
		uploadImage = new UploadImage(this);
		uploadImage.setOnUploadImageDoneListener(this);

		// All four views send clicks to this activity's onClick, which switches on the view id.
		ivPhoto1.setOnClickListener(this);
		ivPhoto2.setOnClickListener(this);
		ivPhoto3.setOnClickListener(this);
		tvOk.setOnClickListener(this);
	}

	/** 查询认证信息接口 **/
	public void selectAuthen()
	{
		Map<String, String> values = new HashMap<String, String>();
		// OP selects the server action; 2040 is the status query and is the only parameter sent.
		values.put("OP", "2040");
		AsynHttpRequest.httpPost(false, this, "http://app.example:8080/qz_api/app/api/doAction", values, AuthenPeopleResponse.class, new JsonHttpRepSuccessListener<AuthenPeopleResponse>()
		{
			@Override
			public void onRequestSuccess(AuthenPeopleResponse response, String message)
			{
				try
				{
					// Each equals call is made on a response field, so a null field throws; the
					// catch below prints the error and the form stays editable.
					if (response.ISIDENTIFY.equals("true") && response.TYPE.equals("2"))
					{
						// Pending: show the stored images over the authen_yingye placeholder,
						// remove the slot click listeners, and clear the key listeners so the
						// filled-in text can't be edited.
						if (response.STATE.equals("0"))// 认证信息正在审核
						{
							tvOk.setVisibility(View.GONE);
							Utils.showImage(AuthenCompanyActivity.this, response.PHOTO, R.drawable.authen_yingye, ivPhoto1);
							Utils.showImage(AuthenCompanyActivity.this, response.AUTOURL, R.drawable.authen_yingye, ivPhoto2);
							Utils.showImage(AuthenCompanyActivity.this, response.TRADEMARKURL, R.drawable.authen_yingye, ivPhoto3);
							ivPhoto1.setOnClickListener(null);
							ivPhoto2.setOnClickListener(null);
							ivPhoto3.setOnClickListener(null);

							etName.setText(response.NAME);
							etName.setKeyListener(null);
							etCode.setText(response.IDCARD);
							etCode.setKeyListener(null);
							Utils.showToast(AuthenCompanyActivity.this, "认证信息正在审核中");
						}
						else if (response.STATE.equals("1"))
						{
							tvOk.setVisibility(View.GONE);
							Utils.showImage(AuthenCompanyActivity.this, response.PHOTO, R.drawable.authen_yingye, ivPhoto1);
							Utils.showImage(AuthenCompanyActivity.this, response.AUTOURL, R.drawable.authen_yingye, ivPhoto2);
							Utils.showImage(AuthenCompanyActivity.this, response.TRADEMARKURL, R.drawable.authen_yingye, ivPhoto3);
							ivPhoto1.setOnClickListener(null);
							ivPhoto2.setOnClickListener(null);
							ivPhoto3.setOnClickListener(null);

							etName.setText(response.NAME);
							etName.setKeyListener(null);
							etCode.setText(response.IDCARD);
							etCode.setKeyListener(null);
							Utils.showToast(AuthenCompanyActivity.this, "审核已通过");
						}
						else if (response.STATE.equals("-1"))// 认证失败
						{
							Utils.showToast(AuthenCompanyActivity.this, "认证失败，请重新填写验证信息");
						}

					}
					else if (response.ISIDENTIFY.equals("false"))// 未认证组织机构
					{
					}
					else if (response.ISIDENTIFY.equals("true") && response.TYPE.equals("1"))// 已提交过个人认证
					{
						Utils.showToast(AuthenCompanyActivity.this, "已提交过个人认证，请到个人认证中查看！");
						finish();
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Failures of the status query are ignored, which leaves the form in its editable
			// default state.
			@Override
			public void onRequestFail(String code, String msg)
			{

			}
		}, new JsonHttpRepFailListener()
		{
			@Override
			public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers)
			{

			}
		});

	}

	/** 企业认证接口--提交认证 **/
	public void submitAuthen()
	{
		// Checks run in order (license photo, name, code), and the first empty one shows a toast
		// and stops the submit. Name and code are trimmed, so input made only of spaces counts as
		// empty.
		if (Utils.isEmpty(imgStr))// 营业执照
		{
			Utils.showToast(this, "请上传营业执照");
			return;
		}
		String etNameStr = etName.getText().toString().trim();
		if (Utils.isEmpty(etNameStr))// 认证名称
		{
			Utils.showToast(this, "请输入认证名称");
			return;
		}
		String etcodeStr = etCode.getText().toString().trim();
		if (Utils.isEmpty(etcodeStr))// 组织机构代码
		{
			Utils.showToast(this, "请输入组织机构代码");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		// 2041 is the submit action; TYPE is fixed to "2" for this form.
		params.put("OP", "2041");
		params.put("NAME", etNameStr);
		params.put("IDCARD", etcodeStr);
		params.put("PHOTO", imgStr);
		params.put("TYPE", "2");
		params.put("AUTOURL", imgStr2);
		params.put("TRADEMARKURL", imgStr3);
		AsynHttpRequest.httpPost(false, this, "http://app.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>()
		{
			@Override
			public void onRequestSuccess(Object response, String message)
			{
				try
				{
					// Repeating the query after a successful submit moves the screen into the
					// locked pending view when the server reports STATE "0".
					selectAuthen();
					Utils.showToast(AuthenCompanyActivity.this, message);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFail(String code, String msg)
			{
				Utils.showToast(AuthenCompanyActivity.this, msg);
			}
		}, new JsonHttpRepFailListener()
		{
			@Override
			public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers)
			{
				Utils.showToast(AuthenCompanyActivity.this, "请求失败或解析数据错误");
			}
		});

	}

	@Override
	public void onSelectDone(boolean fromCamera)
	{
		// The camera branch and the gallery branch use the same options: a single image, a crop
		// locked at 3:2 with a 900x600 output, and no compression. Both return to onActivityResult
		// with CHOOSE_REQUEST.
		if (fromCamera)
		{
			PictureSelector.create(this)//
					.openCamera(PictureMimeType.ofImage())//
					.theme(R.style.picture_default_style)//
					.maxSelectNum(1)// 最大图片选择数量
					.minSelectNum(1)// 最小选择数量
					.imageSpanCount(4)// 每行显示个数
					.selectionMode(PictureConfig.SINGLE)
					// 多选 or 单选
					.previewImage(true)// 是否可预览图片
					.previewVideo(true)// 是否可预览视频
					.enablePreviewAudio(true) // 是否可播放音频
					.isCamera(true)// 是否显示拍照按钮
					.isZoomAnim(true)
					// 图片列表点击 缩放效果 默认true
					.enableCrop(true)
					// 是否裁剪
					.compress(false)
					// 是否压缩
					.synOrAsy(true)
					.glideOverride(160, 160)
					// int glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
					.withAspectRatio(3, 2) // int 裁剪比例 如16:9 3:2
					// 3:4 1:1 可自定义
					.hideBottomControls(true)
					// 是否显示uCrop工具栏，默认不显示
					.isGif(false)
					// 是否显示gif图片
					.freeStyleCropEnabled(false)
					// 裁剪框是否可拖拽
					.circleDimmedLayer(false)
					// 是否圆形裁剪
					.showCropFrame(true)
					// 是否显示裁剪矩形边框
					.showCropGrid(true)
					// 是否显示裁剪矩形网格
					.openClickSound(false)
					// 是否开启点击声音
					.selectionMedia(null)
					// 是否传入已选图片
					.isDragFrame(true)// 是否可拖动裁剪框(固定)
					.minimumCompressSize(100)// 小于100kb的图片不压缩
					.cropWH(900, 600)// 裁剪宽高比，设置如果大于图片本身宽高则无效
					.rotateEnabled(false) // 裁剪是否可旋转图片
					.scaleEnabled(true)// 裁剪是否可放大缩小图片
					.forResult(PictureConfig.CHOOSE_REQUEST);

		}
		else
		{
			PictureSelector.create(this)//
					.openGallery(PictureMimeType.ofImage())//
					.theme(R.style.picture_default_style)//
					.maxSelectNum(1)// 最大图片选择数量
					.minSelectNum(1)// 最小选择数量
					.imageSpanCount(4)// 每行显示个数
					.selectionMode(PictureConfig.SINGLE)
					// 多选 or 单选
					.previewImage(true)// 是否可预览图片
					.previewVideo(true)// 是否可预览视频
					.enablePreviewAudio(true) // 是否可播放音频
					.isCamera(true)// 是否显示拍照按钮
					.isZoomAnim(true)
					// 图片列表点击 缩放效果 默认true
					.enableCrop(true)
					// 是否裁剪
					.compress(false)
					// 是否压缩
					.synOrAsy(true)
					.glideOverride(160, 160)
					// int glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
					.withAspectRatio(3, 2) // int 裁剪比例 如16:9 3:2
					// 3:4 1:1 可自定义
					.hideBottomControls(true)
					// 是否显示uCrop工具栏，默认不显示
					.isGif(false)
					// 是否显示gif图片
					.freeStyleCropEnabled(false)
					// 裁剪框是否可拖拽
					.circleDimmedLayer(false)
					// 是否圆形裁剪
					.showCropFrame(true)
					// 是否显示裁剪矩形边框
					.showCropGrid(true)
					// 是否显示裁剪矩形网格
					.openClickSound(false)
					// 是否开启点击声音
					.selectionMedia(null)
					// 是否传入已选图片
					.isDragFrame(true)// 是否可拖动裁剪框(固定)
					.minimumCompressSize(100)// 小于100kb的图片不压缩
					.cropWH(900, 600)// 裁剪宽高比，设置如果大于图片本身宽高则无效
					.rotateEnabled(false) // 裁剪是否可旋转图片
					.scaleEnabled(true)// 裁剪是否可放大缩小图片
					.forResult(PictureConfig.CHOOSE_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Utils.loge("onActivityResult::requestCode = " + requestCode);
		Utils.loge("onActivityResult::resultCode = " + resultCode);
		// Only successful results for CHOOSE_REQUEST are handled; a cancelled pick leaves every
		// field unchanged.
		if ((resultCode == RESULT_OK) && (requestCode == PictureConfig.CHOOSE_REQUEST))
		{
			ld = new LoadingDialog(this);
			// Back is intercepted so the user can't leave while the upload is in progress.
			ld.setInterceptBack(true).setLoadingText("加载中...").setLoadStyle(0);
			ld.show();

			List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);

			if ((null != selectList) && (selectList.size() > 0))
			{
				// Only the first item is used and only its crop output path; with cropping
				// enabled, this is the file that gets uploaded.
				mCropImgFilePath = selectList.get(0).getCutPath();
				if (!Utils.isEmpty(mCropImgFilePath))
				{
					// The argument is not read; doInBackground uses mCropImgFilePath instead.
					new UploadPic().execute("");
				}
				else
				{
					// Without a crop path nothing is uploaded, so the dialog is closed here,
					// because onUpLoadImageDone won't run for this pick.
					ld.close();
				}
			}
			else
			{
				ld.close();
			}
		}
	}

	class UploadPic extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// 添加需要上传的文件
				File file = new File(mCropImgFilePath);
				// Exceptions are printed and swallowed, and the task returns null in every case.
				uploadImage.uploadFile(file);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			try
			{
				this.cancel(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpLoadImageDone(String result)
	{
		try
		{
			// An empty result counts as a failed upload and only shows a toast; the slot keeps its
			// previous value.
			if (!Utils.isEmpty(result))
			{
				// Expects a body of the form {"DATA":{"src":...}}. A missing key throws
				// JSONException, which is caught below, so the slot is left unset.
				JSONObject jsonObj = new JSONObject(result);
				JSONObject dataObj = jsonObj.getJSONObject("DATA");
				if (photoIndex.equals("1"))
				{
					imgStr = dataObj.getString("src");
					// The preview is decoded from the local cropped file rather than loaded from
					// the uploaded URL, and the white background replaces the placeholder.
					ivPhoto1.setImageBitmap(BitmapFactory.decodeFile(mCropImgFilePath));
					ivPhoto1.setBackground(getResources().getDrawable(R.color.white));
				}
				else if (photoIndex.equals("2"))
				{
					imgStr2 = dataObj.getString("src");
					ivPhoto2.setImageBitmap(BitmapFactory.decodeFile(mCropImgFilePath));
					ivPhoto2.setBackground(getResources().getDrawable(R.color.white));
				}
				else if (photoIndex.equals("3"))
				{
					imgStr3 = dataObj.getString("src");
					ivPhoto3.setImageBitmap(BitmapFactory.decodeFile(mCropImgFilePath));
					ivPhoto3.setBackground(getResources().getDrawable(R.color.white));
				}
			}
			else
			{
				Utils.showToast(this, "上传图片失败");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Reached after a success, an empty result or a JSON error, so the dialog opened in
		// onActivityResult closes in each of these cases.
		ld.close();
	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		switch (view.getId())
		{
			case R.id.iv_authen_company_photo_1:// 营业执照
				// For example, tapping slot 2 sets "2", so the next upload result fills imgStr2
				// and ivPhoto2.
				photoIndex = "1";
				showPhotoDialog();
				break;

			case R.id.iv_authen_company_photo_2:
				photoIndex = "2";
				showPhotoDialog();
				break;
			case R.id.iv_authen_company_photo_3:
				photoIndex = "3";
				showPhotoDialog();
				break;

			// Submission reads whichever slots have been filled so far; only slot 1 is checked.
			case R.id.tv_authen_company_ok:
				submitAuthen();
				break;
			default:
				break;
		}
	}
}
