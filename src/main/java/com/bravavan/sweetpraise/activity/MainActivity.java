/*
 * Hosts the app's four bottom tabs as fragments in one container. A RadioGroup's checked id
 * decides which fragment is created on first use and then shown while the others are hidden. On
 * start the activity records itself in a static field and the app's activity list, builds the
 * tabs, starts an update check and posts an online-time request when a user id is stored. The
 * message and mine tabs and the publish button need a stored user id; without one they open the
 * login screen, and onActivityResult restores a tab from the shared Const.lastIndex and
 * Const.lastClick values. A first-run rules dialog leads into a permissions dialog.
 */
package com.bravavan.sweetpraise.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.home.HomeFragment;
import com.bravavan.sweetpraise.mine.MineFragment;
import com.bravavan.sweetpraise.msg.MsgFragment;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.recommend.RecommendFragment;
import com.bravavan.sweetpraise.republish.RepublishActivity;
import com.bravavan.sweetpraise.response.GetRepublishTimesResponse;
import com.bravavan.sweetpraise.tools.UpdateAppHttpUtil;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.SelectRightDialog;
import com.bravavan.sweetpraise.view.SelectRuleDialog;
import com.vector.update_app.UpdateAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
     * newer MainActivity created before an older one is destroyed keeps its reference.
     */
    public static MainActivity instance;

    /**
     * Each tab field stays null until its init method first adds the fragment, or onAttachFragment
     * adopts one the system restored; hideFragment skips null fields.
     */
    private HomeFragment homeFragment;
    private RecommendFragment recommendFragment;
    private MsgFragment msgFragment;
    private MineFragment mineFragment;

    /**
     * Filled in tab order home, recommend, msg, mine, so a Const.lastIndex of 0 to 3 indexes
     * straight into this list in onActivityResult.
     */
    private List<RadioButton> rbList;
    public RadioButton rbMine;

    /**
     * Millisecond time of the last back press that showed the exit toast; starting at 0 means the
     * first press always shows the toast.
     */
    private long exitTime = 0;

    /**
     * Matched in onRequestPermissionsResult to pick out the results of this activity's own
     * request.
     */
    private static final int MY_PERMISSIONS_REQUEST = 2;
    /**
     * Each entry is checked one by one when the user accepts the permission dialog, and only those
     * not yet granted are requested.
     */
    private String[] permissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO};
    //权限集合
    List<String> mPermissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_main);
        initView();
        getVersionData();
        updateOnlineTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * 更新在线时长
     */
    private void updateOnlineTime() {
        // With no stored user id the request is skipped, so only logged-in users report.
        if (Utils.isEmpty(preferences.getUserId())) return;
        Map<String, String> params = new HashMap<>();
        params.put("OP", "1013");
        // All three callbacks are empty, so neither the result nor any error has an effect on this
        // screen.
        AsynHttpRequest.httpPost(false, this, "http://app.backend.example:8080/qz_api/app/api/doAction", params, Object.class,
                new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object data, String msg) {
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                    }
                });
    }

    /**
     * Extra read from the launching intent in initView; the value "3" makes the screen switch to
     * the mine tab.
     */
    private String moneyStr = "";
    private void initView() {
        RadioGroup rgMain = (RadioGroup) findViewById(R.id.rg_main);
        rgMain.setOnCheckedChangeListener(this);
        findViewById(R.id.tv_main_publish).setOnClickListener(this);
        rbList = new ArrayList<>();
        moneyStr = getIntent().getStringExtra("myMoney");
        if (!Utils.isEmpty(moneyStr) && moneyStr.equals("3")) {
            // Runs 500 ms after the home tab below has already been checked, so home is shown
            // first and then replaced; checking mine also passes through onCheckedChanged and its
            // login check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RadioButton rbData = (RadioButton) findViewById(R.id.rb_main_mine);
                    rbData.setChecked(true);
                }
            }, 500);
        }
        RadioButton rbData = (RadioButton) findViewById(R.id.rb_main_home);
        // Checking home fires onCheckedChanged, which creates and shows HomeFragment; this only
        // works because the listener was set on the group above.
        rbData.setChecked(true);
        rbMine = (RadioButton) findViewById(R.id.rb_main_mine);
        rbList.add((RadioButton) findViewById(R.id.rb_main_home));
        rbList.add((RadioButton) findViewById(R.id.rb_main_recommend));
        rbList.add((RadioButton) findViewById(R.id.rb_main_msg));
        rbList.add((RadioButton) findViewById(R.id.rb_main_mine));
        // Shown only while the showRight preference is false, and only choice 2 sets it true, so
        // any other choice lets the dialog appear again on the next start.
        if (!preferences.getShowRight()) {
            SelectRuleDialog selectRuleDialog = new SelectRuleDialog(MainActivity.this);
            selectRuleDialog.setOnRuleDoneListener(new SelectRuleDialog.OnRuleDoneListener() {
                @Override
                public void onSelectDone(int index) {
                    // Choices 0 and 3 open WebActivity with a title and index 1 or 2 for the
                    // agreement or privacy page; choice 1 does nothing here.
                    if (index == 0) {
                        mSwipeBackHelper.forward(new Intent(MainActivity.this, WebActivity.class)
                                .putExtra("title", "用户协议").putExtra("index", 1));
                    } else if (index == 1) {

                    } else if (index == 3) {
                        mSwipeBackHelper.forward(new Intent(MainActivity.this, WebActivity.class)
                                .putExtra("title", "隐私政策").putExtra("index", 2));
                    } else if (index == 2) {
                        // Saved before the permission dialog opens, so the rules dialog stays
                        // hidden on later starts even if the permission dialog is answered with 0.
                        preferences.setShowRight(true);
                        SelectRightDialog selectRightDialog = new SelectRightDialog(MainActivity.this);
                        selectRightDialog.setOnRightDoneListener(new SelectRightDialog.OnRightDoneListener() {
                            @Override
                            public void onSelectDone(int index) {
                                // Choice 0 requests nothing; choice 1 checks each of the six
                                // permissions and requests only the missing ones, e.g. with camera
                                // already granted the request carries the other five.
                                if (index == 0) {
                                } else if (index == 1) {
                                    preferences.setShowRight(true);
                                    //创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPerrrmissionList中
                                    mPermissionList.clear();
                                    for (int i = 0; i < permissions.length; i++) {
                                        if (ContextCompat.checkSelfPermission(MainActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                                            mPermissionList.add(permissions[i]);
                                        }
                                    }
                                    //申请权限
                                    if (!mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
                                        //请求权限方法
                                        String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
                                        // The local array shadows the field, so only the collected
                                        // missing permissions go into the request.
                                        ActivityCompat.requestPermissions(MainActivity.this, permissions, MY_PERMISSIONS_REQUEST);
                                    }
                                }
                            }
                        });
                        selectRightDialog.show();
                    }
                }
            });
            selectRuleDialog.show();
        }
    }

    /**
     * 响应授权
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A toast appears for a denied permission only when shouldShowRequestPermissionRationale
        // is true, i.e. the user denied it without choosing not to be asked again; permanently
        // denied ones stay silent.
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //判断是否勾选禁止后不再询问
                    boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[i]);
                    if (showRequestPermission) {
                        Utils.showToast(MainActivity.this, "权限未申请，可能导致app无法正常使用");
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 重建时系统恢复的页面放回对应字段，避免再添加一份
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A fragment added by an init method finds its field already set, because the field is
        // assigned before the add, so it is not reassigned here.
        if (fragment instanceof HomeFragment && homeFragment == null) {
            homeFragment = (HomeFragment) fragment;
        } else if (fragment instanceof RecommendFragment && recommendFragment == null) {
            recommendFragment = (RecommendFragment) fragment;
        } else if (fragment instanceof MsgFragment && msgFragment == null) {
            msgFragment = (MsgFragment) fragment;
        } else if (fragment instanceof MineFragment && mineFragment == null) {
            mineFragment = (MineFragment) fragment;
        }
    }

    /**
     * Builds an update manager with this activity, the current version name appended to the update
     * URL as VERSION, and UpdateAppHttpUtil as transport, then starts the check; any exception
     * while building or starting is printed and the screen carries on.
     */
    public void getVersionData() {
        try {
            new UpdateAppManager.Builder()
                    .setActivity(this)
                    .setUpdateUrl("http://app.backend.example:8080/qz_api/app/api/android/version?VERSION=" + Utils.getVersionName(this))
                    .setHttpManager(new UpdateAppHttpUtil())
                    .build()
                    .update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Each init method adds its fragment to layout_main only the first time, then in one
     * transaction hides every existing tab and shows the chosen one, so fragments keep their state
     * between switches instead of being recreated.
     */
    private void initHomeFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            transaction.add(R.id.layout_main, homeFragment);
        }
        // hideFragment also hides the target itself, which is why show must come after it in the
        // same transaction.
        hideFragment(transaction);
        transaction.show(homeFragment);
        transaction.commit();
    }

    private void initRecommendFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (recommendFragment == null) {
            recommendFragment = new RecommendFragment();
            transaction.add(R.id.layout_main, recommendFragment);
        }
        hideFragment(transaction);
        transaction.show(recommendFragment);
        transaction.commit();
    }

    private void initMsgFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (msgFragment == null) {
            msgFragment = new MsgFragment();
            transaction.add(R.id.layout_main, msgFragment);
        }
        hideFragment(transaction);
        transaction.show(msgFragment);
        transaction.commit();
    }

    private void initMineFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mineFragment == null) {
            mineFragment = new MineFragment();
            transaction.add(R.id.layout_main, mineFragment);
        }
        hideFragment(transaction);
        transaction.show(mineFragment);
        transaction.commit();
    }

    private void hideFragment(FragmentTransaction transaction) {
        if (homeFragment != null) transaction.hide(homeFragment);
        if (recommendFragment != null) transaction.hide(recommendFragment);
        if (msgFragment != null) transaction.hide(msgFragment);
        if (mineFragment != null) transaction.hide(mineFragment);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // lastClick records the tab tapped, lastIndex the tab actually shown; for msg and mine
        // without a user id only lastClick changes and the login screen opens, leaving the
        // previous fragment visible until onActivityResult re-checks a tab.
        switch (checkedId) {
            case R.id.rb_main_home:
                Const.lastIndex = 0;
                Const.lastClick = 0;
                initHomeFragment();
                break;
            case R.id.rb_main_recommend:
                Const.lastIndex = 1;
                Const.lastClick = 1;
                initRecommendFragment();
                break;
            case R.id.rb_main_msg:
                Const.lastClick = 2;
                if (Utils.isEmpty(preferences.getUserId())) {
                    mSwipeBackHelper.forward(LoginSetActivity.class, 0);
                } else {
                    Const.lastIndex = 2;
                    initMsgFragment();
                }
                break;
            case R.id.rb_main_mine:
                Const.lastClick = 3;
                if (Utils.isEmpty(preferences.getUserId())) {
                    mSwipeBackHelper.forward(LoginSetActivity.class, 0);
                } else {
                    Const.lastIndex = 3;
                    initMineFragment();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying a "flag" extra sends the user to home, whatever tab was tapped.
        if (data != null && data.getStringExtra("flag") != null) {
            // 任务中心点了分享、发布、点赞或评论的任务：到首页去做
            Const.lastClick = 0;
        }
        // With a user id now stored the tapped tab becomes current; without one lastIndex keeps
        // the last shown tab, e.g. tapping mine (3) from recommend (1) and leaving login unlogged
        // re-checks recommend.
        if (!Utils.isEmpty(preferences.getUserId())) {
            Const.lastIndex = Const.lastClick;
        }
        // If this changes the checked button it also fires onCheckedChanged, so the matching init
        // method may run twice; the second run only hides and shows again.
        rbList.get(Const.lastIndex).setChecked(true);
        if (Const.lastIndex == 0) {
            initHomeFragment();
        } else if (Const.lastIndex == 1) {
            initRecommendFragment();
        } else if (Const.lastIndex == 2) {
            if (!Utils.isEmpty(preferences.getUserId())) {
                initMsgFragment();
            }
        } else if (Const.lastIndex == 3) {
            if (!Utils.isEmpty(preferences.getUserId()))
                initMineFragment();
        }
    }

    //双击退出
    private void exitApp() {
        // A press more than 2000 ms after the last toast shows the toast again and records the
        // time; a press within 2000 ms finishes the activity, e.g. presses at 10000 and 11500 ms
        // exit, at 10000 and 12500 ms show two toasts.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Utils.showToast(this, "再按一次退出轻赞");
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * 获取今日是否还能发布动态
     */
    public void getRepublishTimes() {
        // A true isPublish opens RepublishActivity and false shows a daily-limit toast; any
        // exception in that callback, such as from a null response, is printed. A business failure
        // shows the server's message and a transport or parse error shows a generic toast.
        Map<String, String> params = new HashMap<>();
        params.put("OP", "3020");
        AsynHttpRequest.httpPost(true, this, "http://app.backend.example:8080/qz_api/app/api/doAction", params, GetRepublishTimesResponse.class,
                new JsonHttpRepSuccessListener<GetRepublishTimesResponse>() {
                    @Override
                    public void onRequestSuccess(GetRepublishTimesResponse data, String msg) {
                        try {
                            if (data.isPublish) {
                                mSwipeBackHelper.forward(RepublishActivity.class);
                            } else {
                                Utils.showToast(MainActivity.this, "今日发布动态次数已用完");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(MainActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                        Utils.showToast(MainActivity.this, "请求失败或解析数据错误");
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_main_publish:
                // Same login guard as the restricted tabs; it uses request code 0 as well, so
                // returning from login runs onActivityResult.
                if (Utils.isEmpty(preferences.getUserId())) {
                    mSwipeBackHelper.forward(LoginSetActivity.class, 0);
                } else {
                    getRepublishTimes();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key down is consumed here, so the default back handling never runs; other keys go
        // to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
