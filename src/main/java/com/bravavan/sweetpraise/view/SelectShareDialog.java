/*
 * Shows a bottom sheet that shares a web page through the WeChat Open SDK, either to a chat or to
 * Moments, or copies the page's URL to the clipboard. The SDK handle is created in findViewsInit,
 * so sharing only works after the dialog has been shown. The title, two descriptions and the URL
 * come from the constructor, and the description used depends on the target.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.tools.Utils;

public class SelectShareDialog extends Dialog implements View.OnClickListener {
	private String title;
	private String content;
	private String content2;
	private String url;
	private Context context;

	/**
	 * Null until onCreate runs findViewsInit.
	 */
	private IWXAPI api;   //iwxapi 是第三方app和微信通信的openapi接口

	public SelectShareDialog(Context context, String title, String content, String url, String content2) {
		super(context, R.style.ShareDialog);
		this.context = context;
		this.title = title;
		this.content = content;
		this.url = url;
		this.content2 = content2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_share_dialog);
		findViewsInit();
	}

	private void findViewsInit() {
		Window window = getWindow();    //得到dialog的window对象
		window.setGravity(Gravity.BOTTOM);  //设置dialog出现在屏幕的位置
		window.setWindowAnimations(R.style.mystyle);    //设置dialog出现和退出时候的动画效果
		setCanceledOnTouchOutside(true);    //设置点击dialog外部取消dialog
		WindowManager.LayoutParams attrs = window.getAttributes();  //得到dialog的窗体属性
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;  //设置dialog的宽度
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT; //设置dialog的高度
		attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;   //设置dialog的背景变暗
		attrs.dimAmount = 0.5f; //设置dialog的背景变暗程度，取值在0~1之间，数字越大越暗
		window.setAttributes(attrs);    //将属性添加进dialog的窗体

		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);   //通过WXAPIFactory工厂，获取IWXAPI的实例
		findViewById(R.id.tv_view_share_dialog_wechat).setOnClickListener(this);
		findViewById(R.id.tv_view_share_dialog_circle).setOnClickListener(this);
		findViewById(R.id.tv_view_share_dialog_link).setOnClickListener(this);
		findViewById(R.id.tv_view_share_dialog_cancel).setOnClickListener(this);
		setCanceledOnTouchOutside(true);
	}

	private void sendToWechat(boolean isCircle) {
		// The installed client's reported API level is compared with the SDK's threshold. Below
		// it, only a toast is shown and nothing is sent.
		boolean isPaySupported = api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;   //判断当前版本是否支持支付

		if (!isPaySupported) {
			Utils.showToast(context, "尚未安装微信客户端");
		} else {
			WXWebpageObject webpage = new WXWebpageObject();    //初始化一个WXWebpageObject，填写url
			webpage.webpageUrl = url;                           //填写网页地址
			WXMediaMessage msg = new WXMediaMessage(webpage);   //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
			msg.title = title;                                  //填写 网页标题、描述、位图
			// For Moments (isCircle true) the description is content; for a chat it is content2.
			msg.description = isCircle ? content : content2;    //判断分享微信好友，还是朋友圈
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_share);   //获得bitmap对象
			// The share icon resource is decoded on every send and converted to bytes for the
			// thumbnail.
			msg.thumbData = Utils.bmpToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();    //构造一个req
			// A type prefix plus the current time in milliseconds, for example webpage12345, tags
			// the request so the SDK's response can be matched to it.
			req.transaction = buildTransaction("webpage");  //transaction字段用于唯一标识一个请求
			req.message = msg;                              //把WXMediaMessage对象填充进去
			req.scene = isCircle ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;   //判断req.scene类型，聊天界面或朋友圈
			api.sendReq(req);   //调用api接口，发送消息到微信
		}
	}

	/**
	 * A null type yields just the millisecond time, for example 12345; otherwise the type is put
	 * in front of it.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 发送到微信好友
			case R.id.tv_view_share_dialog_wechat:
				sendToWechat(false);
				break;

			// 发送到微信朋友圈
			case R.id.tv_view_share_dialog_circle:
				sendToWechat(true);
				break;

			// 获取分享链接
			case R.id.tv_view_share_dialog_link:
				ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				// 将文本内容放到系统剪贴板里。
				cm.setPrimaryClip(ClipData.newPlainText("Label", url));
				Utils.showToast(context, "已复制链接到剪贴板");
				break;

			// 取消分享
			case R.id.tv_view_share_dialog_cancel:
				break;
		}
		// Reached after every case, so the sheet closes whether the share was sent, refused
		// because the client is too old, copied or cancelled.
		dismiss();
	}
}
