/*
 * Base screen for the messaging activities. On creation it registers for JMessage events and
 * records display metrics. It provides a configurable title bar and hides the keyboard on touches.
 * When the login state changes, it either asks the user to log in again or unbinds the device.
 * Unbinding posts OP 1004 and then, whatever the outcome, clears preferences, resets
 * Const.lastClick and Const.lastIndex, starts MainActivity, stops push and exits the app.
 * onDestroy unregisters the event receiver and dismisses any dialog still open.
 */
package com.bravavan.sweetpraise.msg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.msg.utils.DialogCreator;
import com.bravavan.sweetpraise.msg.utils.FileHelper;
import com.bravavan.sweetpraise.msg.utils.SharePreferenceManager;
import com.bravavan.sweetpraise.msg.utils.swipeback.app.SwipeBackActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.tools.MyPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends SwipeBackActivity{
	private ImageButton mReturn_btn;
	private TextView mJmui_title_left;
	private TextView mJmui_title_tv;
	/**
	 * Public so that subclasses can attach their own listener to the commit button that initTitle
	 * shows.
	 */
	public Button mJmui_commit_btn;
	protected float mDensity;
    protected int mDensityDpi;
    protected float mRatio;
    protected int mWidth;
    protected int mHeight;
	protected int mAvatarSize;
	/**
	 * Kept as a field so that onDestroy can dismiss the logout dialog if the activity dies while
	 * it is showing.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses such as IMMsgActivity call setContentView again after super.onCreate, which
		// replaces this layout.
		setContentView(R.layout.activity_base);
		// Registration is what delivers LoginStateChangeEvent to onEventMainThread; it must stay
		// paired with the unregister call in onDestroy.
		JMessageClient.registerEventReceiver(this);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;
		mDensityDpi = metrics.densityDpi;
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
		// Scale against a 720x1280 reference, limited by the tighter axis: 1080x1920 gives
		// min(1.5, 1.5) = 1.5, and 720x1600 gives min(1.0, 1.25) = 1.0.
		mRatio = Math.min((float) mWidth / 720, (float) mHeight / 1280);
		// 50 dp converted to pixels, for example 150 px at density 3.
		mAvatarSize = (int) (50 * mDensity);

	}

	/**
	 * Looks the views up on every call, so it must run after a layout containing these ids is set.
	 * The flags only make views visible and never hide one.
	 */
	public void initTitle(boolean showReturnBtn, boolean showTitleLeft, String titleLeft, String title, boolean showCommit, String textCommit) {
		mReturn_btn = (ImageButton) findViewById(R.id.return_btn);
		mJmui_title_left = (TextView) findViewById(R.id.jmui_title_left);
		mJmui_title_tv = (TextView) findViewById(R.id.jmui_title_tv);
		mJmui_commit_btn = (Button) findViewById(R.id.jmui_commit_btn);
		
		if (showReturnBtn) {
			mReturn_btn.setVisibility(View.VISIBLE);
			mReturn_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Hides the soft keyboard before finishing so that it does not stay open over
					// the previous screen.
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (inputMethodManager.isActive() && getCurrentFocus() != null) {
						if (getCurrentFocus().getWindowToken() != null) {
							inputMethodManager.hideSoftInputFromWindow(BaseActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
					BaseActivity.this.finish();
				}
			});

		}
		if (showTitleLeft) {
			mJmui_title_left.setVisibility(View.VISIBLE);
			mJmui_title_left.setText(titleLeft);
			
		}
		mJmui_title_tv.setText(title);
		if(showCommit){
			mJmui_commit_btn.setVisibility(View.VISIBLE);
			mJmui_commit_btn.setText(textCommit);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While any view has focus, a touch that reaches the activity only hides the keyboard and
		// returns that result instead of passing the event to super.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			return inputMethodManager.hideSoftInputFromWindow(BaseActivity.this.getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);

	}
	
	
	/**
	 * formActivity is used only as the Intent's context; the current activity always finishes
	 * after starting the target.
	 */
	public void goToActivity(Context formActivity, Class goToActivity) {
		Intent intent = new Intent(formActivity, goToActivity);
		startActivity(intent);
		finish();
	}


	 /**
     * 登录状态变化：在其他设备登录时弹出提示框，密码修改时解绑设备
     * @param event 登出或密码修改事件
     */
    public void onEventMainThread(LoginStateChangeEvent  event) {
        LoginStateChangeEvent.Reason reason = event.getReason();
        UserInfo myInfo = event.getMyInfo();
        // Caches the username and avatar path before logging out, so that the re-login and later
        // screens can still read them.
        if (myInfo != null) {
            File avatar = myInfo.getAvatarFile();
            String avatarPath;
            if (avatar != null && avatar.exists()) {
                avatarPath = avatar.getAbsolutePath();
            } else {
                // Falls back to FileHelper's path for this username when JMessage has no avatar
                // file on disk.
                avatarPath = FileHelper.getUserAvatarPath(myInfo.getUserName());
            }
            SharePreferenceManager.setCachedUsername(myInfo.getUserName());
            SharePreferenceManager.setCachedAvatarPath(avatarPath);
            JMessageClient.logout();
        }
        switch (reason) {
            case user_logout:
                // On user_logout a dialog offers a choice: cancel unbinds the device, and commit
                // logs in again with the cached username and password. Only responseCode 0
                // restarts MainActivity and exits the other activities; any other code leaves the
                // dialog's outcome without action.
                dialog = DialogCreator.createLogoutStatusDialog(this, "您的账号在其他设备上登陆", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.jmui_cancel_btn:
                                unbindDevice();
                                break;
                            case R.id.jmui_commit_btn:
                                JMessageClient.login(SharePreferenceManager.getCachedUsername(), SharePreferenceManager.getCachedPsw(), new BasicCallback() {
                                    @Override
                                    public void gotResult(int responseCode, String responseMessage) {
                                        if (responseCode == 0) {
                                            Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            App.getInstance().exit();
                                        }
                                    }
                                });

                                break;
                        }
                    }
                });
                // Dialog width is 80% of the screen, for example 864 px on a 1080 px wide display.
                dialog.getWindow().setLayout((int) (0.8 * mWidth), WindowManager.LayoutParams.WRAP_CONTENT);
                // Tapping outside cannot dismiss the dialog, so the user must choose one of its
                // buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            // Any reason other than these two cases falls through the switch without further
            // action, although the logout above has already run.
            case user_password_change:
                unbindDevice();
                break;
        }
    }

    /**
     * 解绑设备
     */
    private void unbindDevice(){
    	// All three callbacks run the same local reset, so the device is unbound locally even when
    	// the server call fails.
    	try {
	    	Map<String, String> map=new HashMap<String, String>();
	    	map.put("OP", "1004");
	    	AsynHttpRequest.httpPost(false, BaseActivity.this, "http://app.host.example:8080/qz_api/app/api/doAction", map, Object.class,
				new JsonHttpRepSuccessListener<Object>() {
					@Override
					public void onRequestSuccess(Object result, String msg) {
						MyPreferences.getInstance(BaseActivity.this).clear();
						Const.lastClick = 0;
						Const.lastIndex = 0;
						Intent it = new Intent(BaseActivity.this,MainActivity.class);
						startActivity(it);
						// Push is stopped before App.exit closes the registered activities.
						JPushInterface.stopPush(BaseActivity.this);
						App.getInstance().exit();
					}
					@Override
					public void onRequestFail(String errorno, String msg) {
						MyPreferences.getInstance(BaseActivity.this).clear();
						Const.lastClick = 0;
						Const.lastIndex = 0;
						Intent it = new Intent(BaseActivity.this,MainActivity.class);
						startActivity(it);
						JPushInterface.stopPush(BaseActivity.this);
						App.getInstance().exit();
					}
			}, new JsonHttpRepFailListener() {
					@Override
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
						MyPreferences.getInstance(BaseActivity.this).clear();
						Const.lastClick = 0;
						Const.lastIndex = 0;
						Intent it = new Intent(BaseActivity.this,MainActivity.class);
						startActivity(it);
						JPushInterface.stopPush(BaseActivity.this);
						App.getInstance().exit();
					}
		});
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onDestroy() {
        JMessageClient.unRegisterEventReceiver(this);
        // Dismissing here keeps a showing dialog from outliving its activity's window.
        if(dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }
}
