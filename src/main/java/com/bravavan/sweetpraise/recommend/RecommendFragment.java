/*
 * Builds the category tab bar and its swipeable pages. One network call fetches the categories,
 * and two fixed leading entries are placed before them. Each category then gets a radio button and
 * a RecommendListPBLFragment whose arguments carry its id and flags. The button id and the page
 * index are the same number, so onCheckedChanged and onPageSelected can drive each other by
 * passing that number straight across, while showCheckStyle scales the chosen button up and the
 * others down. Tapping the search bar opens SearchActivity.
 */
package com.bravavan.sweetpraise.recommend;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.adapter.AdapterTabFragmentPager;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.RecommendCategoryResponse;
import com.bravavan.sweetpraise.tools.StatusBarUtil;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Listens to its own radio group and view pager, so a tab tap moves the pager and a swipe checks
 * the tab.
 */
public class RecommendFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Root view kept across onCreateView calls.
     */
    private View view;
    private AdapterTabFragmentPager adapterTabFragmentPager;
    /**
     * Categories in tab order: index 0 is the local recommend entry, index 1 the local hot entry,
     * and server categories follow.
     */
    private List<RecommendCategoryResponse> categoryList;
    private List<Fragment> listFragment;


    private RadioGroup radioGroup;
    private ViewPager viewPager;

    /**
     * Buttons in the same order as categoryList and listFragment, kept so showCheckStyle can
     * restyle them.
     */
    private List<RadioButton> rbList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The light status bar style is reapplied only when the fragment becomes visible again.
        if (!hidden) {
            StatusBarUtil.setLightMode(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the categories requested only on the first call; later calls
        // return the kept view without a new request.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_recommend, null);
            initView(view);
            getCategory();
        }
        return view;
    }

    private void initView(View view) {
        setStatusBarHeight(view);
        view.findViewById(R.id.layout_recommend_search).setOnClickListener(this);

        categoryList = new ArrayList<>();
        radioGroup = (RadioGroup) view.findViewById(R.id.rg_friend);
        radioGroup.setOnCheckedChangeListener(this);
        viewPager = (ViewPager) view.findViewById(R.id.vp_friend);
        viewPager.addOnPageChangeListener(this);
        listFragment = new ArrayList<>();
        rbList = new ArrayList<>();
    }

    /**
     * Posts the category request; on success it rebuilds categoryList, adds one button and one
     * page fragment per category, then installs the pager adapter.
     */
    public void getCategory() {
        Map<String, String> map = new HashMap<>();
        map.put("OP", "3011");
        AsynHttpRequest.httpPost(false, activity, "http://app.example:8080/qz_api/app/api/doAction", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray response, String message) {
                try {
                    categoryList.clear();
                    //将推荐和热门置顶
                    RecommendCategoryResponse recommendCategory = new RecommendCategoryResponse();
                    // The two local entries use ids -1 and -2, and these numbers are passed on as
                    // the cid argument of their pages.
                    recommendCategory.CID = -1;
                    recommendCategory.NAME = "推荐";
                    recommendCategory.ISRECOMMEND = "1";
                    recommendCategory.ISHOT = "";
                    categoryList.add(recommendCategory);
                    RecommendCategoryResponse hotCategory = new RecommendCategoryResponse();
                    hotCategory.CID = -2;
                    hotCategory.NAME = "热门广场";
                    hotCategory.ISRECOMMEND = "0";
                    hotCategory.ISHOT = "1";
                    categoryList.add(hotCategory);
                    // Each array element is parsed separately with Gson and appended after the two
                    // fixed entries; an element that fails to parse throws into the catch below
                    // and stops the rest of the build.
                    for (int i = 0; i < response.length(); i++) {
                        categoryList.add(new Gson().fromJson(response.getJSONObject(i).toString(), RecommendCategoryResponse.class));
                    }
                    rbList.clear();
                    for (int j = 0; j < categoryList.size(); j++) {
                        RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.view_rb, null);
                        RecommendCategoryResponse bean = categoryList.get(j);
                        rb.setText(bean.NAME);
                        // Using the loop index as the view id makes the id equal the pager
                        // position: with 3 server categories there are 5 buttons with ids 0 to 4,
                        // and id 1 maps to the hot page.
                        rb.setId(j);
                        // Only the first button starts checked, matching setCurrentItem(0) below.
                        rb.setChecked(j == 0);
                        rbList.add(rb);
                        radioGroup.addView(rb);

                        RecommendListPBLFragment fragment = new RecommendListPBLFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("cid", String.valueOf(bean.CID));
                        // The recommend flag comes from the position, not from the category: only
                        // index 0 gets "1", and every other page gets "0" whatever the server sent
                        // in ISRECOMMEND.
                        bundle.putString("isRecommend", j == 0 ? "1" : "0");
                        bundle.putString("isHot", bean.ISHOT);
                        fragment.setArguments(bundle);
                        listFragment.add(fragment);
                    }

                    // The adapter is created only after listFragment is filled, so the pager
                    // receives the full set of pages at once.
                    adapterTabFragmentPager = new AdapterTabFragmentPager(activity.getSupportFragmentManager(), listFragment);
                    viewPager.setAdapter(adapterTabFragmentPager);
                    viewPager.setCurrentItem(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                // A failure reported by the server shows the server's message; a transport or
                // parse error shows the fixed toast in onError instead.
                Utils.showToast(activity, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(activity, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * Animates the button whose id matches from scale 0.6 up to full size over 250 ms, and shrinks
     * each other button from full size to 0.6. A non-selected button is shrunk only if its scaleX
     * is exactly 1, so a button already at 0.6 is not animated again.
     */
    private void showCheckStyle(int id) {
        for (int i = 0; i < rbList.size(); i++) {
            RadioButton radioButton = rbList.get(i);
            if (radioButton.getId() == id) {
                ObjectAnimator.ofFloat(radioButton, "scaleX", 0.6f, 1.f).setDuration(250).start();
                ObjectAnimator.ofFloat(radioButton, "scaleY", 0.6f, 1.f).setDuration(250).start();
            } else {
                if (radioButton.getScaleX() == 1.f) {
                    ObjectAnimator.ofFloat(radioButton, "scaleX", 1.f, 0.6f).setDuration(250).start();
                    ObjectAnimator.ofFloat(radioButton, "scaleY", 1.f, 0.6f).setDuration(250).start();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
        // Restyles first, then moves the pager to the page whose index equals the checked id.
        showCheckStyle(checkedId);
        viewPager.setCurrentItem(checkedId);
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe checks and restyles the button by position, which doubles as the button id.
        radioGroup.check(position);
        showCheckStyle(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Search-bar clicks open SearchActivity through the host's swipe-back helper; the cast
        // requires the host to be a BaseFragmentActivity.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_recommend_search:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(SearchActivity.class);
                break;
        }
    }
}
