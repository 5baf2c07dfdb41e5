/*
 * Shows the signed-in user's profile header above a tabbed area that switches among three child
 * fragments. Each onResume posts a profile request and fills the header views. The same response
 * keeps the name and counts in fields that later clicks pass to other screens. The radio group's
 * handler and initView both go through the three init methods, which share one transaction
 * pattern: add the child once, hide every existing child, then show the chosen one. A static
 * instance field points to the live fragment while it exists.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MineResponse;
import com.bravavan.sweetpraise.tools.StatusBarUtil;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.SelectAgreeDialog;

import java.util.HashMap;
import java.util.Map;

public class MineFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Set in onCreate and cleared in onDestroy only when it still points to this object, so an
     * older fragment being destroyed after a newer one was created does not wipe the newer
     * reference.
     */
    public static MineFragment instance = null;
    private View view;
    /**
     * 头像
     */
    private CircularImage ciHead;
    /**
     * 姓名
     */
    private TextView tvName;
    /**
     * 等级
     */
    private ImageView ivLogo;
    /**
     * 认证
     */
    private ImageView ivAuthen;
    /**
     * 性别
     */
    private TextView tvSex;
    /**
     * 城市
     */
    private TextView tvCity;
    /**
     * 粉丝
     */
    private TextView tvFans;
    /**
     * 关注
     */
    private TextView tvFocus;
    /**
     * 邀请码
     */
    private TextView tvInvite;
    /**
     * 被赞数
     */
    private TextView tvAgree;
    public RadioButton rbMoney;

    private MyDynamicListFragment myDynamicListFragment;
    private MyLikeListFragment myLikeListFragment;
    private MyDataFragment myDataFragment;

    /**
     * Filled from the profile response; until the first response arrives they hold empty strings,
     * and clicks pass those empty values on.
     */
    private String nameStr = "", agreeStr = "", focusSum = "", fansSum = "", monStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the profile on every resume, so returning from a screen that changed the
        // profile shows current data.
        getMine();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            StatusBarUtil.setLightMode(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 复用已创建的视图
        if (view == null) {
            // The inflated view is kept in a field, so later onCreateView calls return the same
            // view and initView runs only once per fragment object.
            view = inflater.inflate(R.layout.fragment_mine, null);
            initView(view);
        }
        return view;
    }

    private void initView(View view) {
        setStatusBarHeight(view);
        setRightIcon(view, R.drawable.mine_set);
        setBackHidden(view);

        ciHead = (CircularImage) view.findViewById(R.id.ci_mine_head);
        tvName = (TextView) view.findViewById(R.id.tv_mine_name);
        ivLogo = (ImageView) view.findViewById(R.id.iv_mine_logo);
        ivAuthen = (ImageView) view.findViewById(R.id.iv_mine_authen_logo);
        tvSex = (TextView) view.findViewById(R.id.tv_mine_sex);
        tvCity = (TextView) view.findViewById(R.id.tv_mine_city);
        tvFans = (TextView) view.findViewById(R.id.tv_mine_fans);
        tvFocus = (TextView) view.findViewById(R.id.tv_mine_focus);
        tvInvite = (TextView) view.findViewById(R.id.tv_mine_invite);
        tvAgree = (TextView) view.findViewById(R.id.tv_mine_agree);
        rbMoney = (RadioButton) view.findViewById(R.id.rb_mine_data);

        view.findViewById(R.id.iv_mine_sign).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_focus).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_fans).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_invite).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_agree).setOnClickListener(this);
        RadioGroup rgMine = (RadioGroup) view.findViewById(R.id.rg_mine);
        rgMine.setOnCheckedChangeListener(this);

        // 重建时系统恢复的子页面放回字段，避免再添加一份
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyDynamicListFragment) {
                myDynamicListFragment = (MyDynamicListFragment) fragment;
            } else if (fragment instanceof MyLikeListFragment) {
                myLikeListFragment = (MyLikeListFragment) fragment;
            } else if (fragment instanceof MyDataFragment) {
                myDataFragment = (MyDataFragment) fragment;
            }
        }
        // The data tab is chosen only when monStr is exactly "4"; any other value, including the
        // initial empty string, opens the dynamic list.
        if (!Utils.isEmpty(monStr) && monStr.equals("4")) {
            // setChecked fires onCheckedChanged, which already runs initMyDataFragment; the next
            // line then finds the field set and only hides and shows again.
            rbMoney.setChecked(true);
            initMyDataFragment();
        } else {
            initMyDynamicListFragment();
        }
    }

    /**
     * 获取我的信息
     */
    public void getMine() {
        // The request carries only OP, with no user id, so the profile returned is the one for the
        // current session.
        Map<String, String> map = new HashMap<>();
        map.put("OP", "3019");
        AsynHttpRequest.httpPost(false, activity, "http://app.server.example:8080/qz_api/app/api/doAction", map, MineResponse.class, new JsonHttpRepSuccessListener<MineResponse>() {
            @Override
            public void onRequestSuccess(MineResponse data, String desc) {
                try {
                    // Every view update runs inside one try block; if any field access throws, the
                    // views after it keep their old values.
                    Utils.showImage(activity, data.HEADIMG, R.drawable.default_head, ciHead);
                    nameStr = data.NAME;
                    tvName.setText(nameStr);
                    getLogo(data.GRADE);
                    getHeadLogo(data.AUTHENTICATION);
                    tvFans.setText(data.TOFOCUS + "\n粉丝");
                    // Fans and focus counts come from different fields: TOFOCUS, converted with
                    // String.valueOf, feeds the fans label, while FOCUSNUM feeds the focus label.
                    // Both are later sent to MyFansActivity.
                    fansSum = String.valueOf(data.TOFOCUS);
                    tvFocus.setText(data.FOCUSNUM + "\n关注");
                    focusSum = data.FOCUSNUM;
                    tvInvite.setText(data.INVITECODE + "\n邀请码");
                    tvAgree.setText(data.PRAISENUM + "\n被赞");
                    agreeStr = data.PRAISENUM;
                    // SEX "1" shows 男 and "2" shows 女; any other value shows 未知.
                    if (data.SEX.equals("1")) {
                        tvSex.setText("男");
                    } else if (data.SEX.equals("2")) {
                        tvSex.setText("女");
                    } else {
                        tvSex.setText("未知");
                    }
                    // The three special regions show the province alone. A city of "市辖区" or "县" is
                    // left out, so a province P with COUNTRY C shows "P  C". Otherwise all three
                    // parts are joined with two spaces.
                    if (data.PROVINCE.equals("台湾省") || data.PROVINCE.equals("香港特别行政区") || data.PROVINCE.equals("澳门特别行政区")) {
                        tvCity.setText(data.PROVINCE);
                    } else if (data.CITY.equals("市辖区") || data.CITY.equals("县")) {
                        tvCity.setText(data.PROVINCE + "  " + data.COUNTRY);
                    } else {
                        tvCity.setText(data.PROVINCE + "  " + data.CITY + "  " + data.COUNTRY);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String desc) {
                Utils.showToast(activity, desc);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(activity, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * 用户等级
     */
    private void getLogo(int grade) {
        // Grades 0 to 3 each pick one badge; any other grade leaves the image that was already
        // there.
        if (grade == 0) {
            ivLogo.setImageResource(R.drawable.name_logo_baiyin);
        } else if (grade == 1) {
            ivLogo.setImageResource(R.drawable.name_logo_huangjin);
        } else if (grade == 2) {
            ivLogo.setImageResource(R.drawable.name_logo_bojin);
        } else if (grade == 3) {
            ivLogo.setImageResource(R.drawable.name_logo_zuanshi);
        }
    }

    /**
     * 头像认证标识（0：灰色   1：黄色   2：蓝色）
     */
    private void getHeadLogo(String type) {
        // Any value other than "0", "1" or "2" leaves the current badge unchanged.
        if (type.equals("0")) {
            ivAuthen.setImageResource(R.drawable.authen_gray);
        } else if (type.equals("1")) {
            ivAuthen.setImageResource(R.drawable.authen_yellow);
        } else if (type.equals("2")) {
            ivAuthen.setImageResource(R.drawable.authen_blue);
        }
    }

    private void initMyDynamicListFragment() {
        // The child is added to layout_mine_content only the first time; later calls reuse it, so
        // each tab keeps its state while hidden.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (null == myDynamicListFragment) {
            myDynamicListFragment = new MyDynamicListFragment();
            ft.add(R.id.layout_mine_content, myDynamicListFragment);
        }
        // hideFragment also hides the target, but the show after it in the same transaction leaves
        // the target visible.
        hideFragment(ft);
        ft.show(myDynamicListFragment);
        ft.commit();
    }

    private void initMyLikeListFragment() {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (null == myLikeListFragment) {
            myLikeListFragment = new MyLikeListFragment();
            ft.add(R.id.layout_mine_content, myLikeListFragment);
        }
        hideFragment(ft);
        ft.show(myLikeListFragment);
        ft.commit();
    }

    public void initMyDataFragment() {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (null == myDataFragment) {
            myDataFragment = new MyDataFragment();
            Bundle bundle = new Bundle();
            // The name argument is set only when the fragment is first created; if the profile has
            // not loaded yet, it gets an empty string and later name changes never reach it.
            bundle.putString("name", nameStr);
            myDataFragment.setArguments(bundle);
            ft.add(R.id.layout_mine_content, myDataFragment);
        }
        hideFragment(ft);
        ft.show(myDataFragment);
        ft.commit();
    }

    /**
     * Hides each child that has been created, using the transaction the caller then commits.
     */
    private void hideFragment(FragmentTransaction ft) {
        if (null != myDynamicListFragment) {
            ft.hide(myDynamicListFragment);
        }
        if (null != myLikeListFragment) {
            ft.hide(myLikeListFragment);
        }
        if (null != myDataFragment) {
            ft.hide(myDataFragment);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Each radio button maps to one init method; any other id is ignored.
        switch (checkedId) {
            case R.id.rb_mine_dynamic:
                initMyDynamicListFragment();
                break;
            case R.id.rb_mine_like:
                initMyLikeListFragment();
                break;
            case R.id.rb_mine_data:
                initMyDataFragment();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Opens the settings screen with the current name as its extra.
            case R.id.tv_view_title_menu:
                ((BaseFragmentActivity) this.activity).mSwipeBackHelper.forward(new Intent(activity, SetCenterActivity.class).putExtra("name", nameStr));
                break;
            case R.id.iv_mine_sign:
                ((BaseFragmentActivity) this.activity).mSwipeBackHelper.forward(SignActivity.class);
                break;
            // The focus and fans labels open the same screen with the same name and counts; only
            // the type extra differs, "1" for focus and "2" for fans.
            case R.id.tv_mine_focus:
                ((BaseFragmentActivity) this.activity).mSwipeBackHelper.forward(new Intent(activity, MyFansActivity.class).
                        putExtra("title", nameStr).putExtra("type", "1").putExtra("focusum", focusSum).putExtra("fanssum", fansSum));
                break;
            case R.id.tv_mine_fans:
                ((BaseFragmentActivity) this.activity).mSwipeBackHelper.forward(new Intent(activity, MyFansActivity.class).
                        putExtra("title", nameStr).putExtra("type", "2").putExtra("focusum", focusSum).putExtra("fanssum", fansSum));
                break;
            case R.id.tv_mine_agree:
                showAgreeSum(nameStr, agreeStr);
                break;
            case R.id.tv_mine_invite:
                ((BaseFragmentActivity) this.activity).mSwipeBackHelper.forward(new Intent(activity, ShareAppActivity.class).putExtra("name", nameStr));
                break;
        }
    }

    /**
     * Shows a dialog built from the name and praise count stored by getMine.
     */
    private void showAgreeSum(String nameStr, String agreeStr) {
        SelectAgreeDialog selectAgreeDialog = new SelectAgreeDialog(activity, nameStr, agreeStr);
        selectAgreeDialog.setOnSelectAgreeListener(new SelectAgreeDialog.OnSelectAgreeListener() {
            @Override
            public void onSelectDone() {

            }
        });
        selectAgreeDialog.show();
    }
}
