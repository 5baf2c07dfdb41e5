/*
 * Shows guide pages whose images come from a server, then hands off to MainActivity. onCreate sets
 * up the pager and buttons first, then posts a request; the success callback turns the returned
 * JSON array into image URLs and attaches the adapter, which reads the same imageUrls list the
 * page listener uses. The start button appears only on the last page, and tapping it or skip
 * records the guide as seen before moving on. A failed request, a parse error or an empty list
 * skips the guide and forwards to MainActivity.
 */
package com.bravavan.sweetpraise.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.BannerResponse;
import com.bravavan.sweetpraise.tools.FixedSpeedScroller;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.tools.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GuideActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private Button btnStart;
	/**
	 * Filled only by the request callback and read live by the adapter and onPageSelected, so it
	 * must exist before the request is sent.
	 */
	private List<String> imageUrls;
	private ViewPager viewPager;
	private MyPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_guide);

		// initViews has to run first because the request callback appends to imageUrls and uses
		// viewPager and btnStart.
		initViews();
		getBannerData();
	}

	private void initViews() {
		imageUrls = new ArrayList<>();
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		btnStart = (Button) findViewById(R.id.btn_guide_start);
		btnStart.setOnClickListener(this);

		// Page swipes animate over a fixed duration of 200, set on the scroller before it is
		// applied to this pager.
		FixedSpeedScroller.setmDuration(200);
		FixedSpeedScroller.setViewPagerSpeed(viewPager);
		// Page transformers need API 11, so older devices page without the zoom-out effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		}
		viewPager.addOnPageChangeListener(this);
		findViewById(R.id.tv_guide_skip).setOnClickListener(this);
	}

	public void getBannerData() {
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("OP", "1005");
		paramsMap.put("TYPE", "2");

		AsynHttpRequest.httpPost(true, this, "http://app.example:8080/qz_api/app/api/doAction", paramsMap, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
			@Override
			public void onRequestSuccess(JSONArray data, String msg) {
				try {
					// Each element is turned back into a JSON string and mapped by Gson, keeping
					// only its IMG field; one bad element throws and sends the user on, even after
					// earlier items parsed.
					for (int i = 0, size = data.length(); i < size; i++) {
						BannerResponse res = new Gson().fromJson(data.getJSONObject(i).toString(), BannerResponse.class);
						imageUrls.add(res.IMG);
					}
					// The adapter is attached only after every URL is collected, so getCount sees
					// the final size.
					adapter = new MyPagerAdapter();
					viewPager.setAdapter(adapter);
					// With one image there is no page change and onPageSelected never fires, so
					// the button is shown here; with none there is nothing to show.
					if (imageUrls.size() == 1) {
						btnStart.setVisibility(View.VISIBLE);
					} else if (imageUrls.size() == 0) {
						mSwipeBackHelper.forwardAndFinish(MainActivity.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mSwipeBackHelper.forwardAndFinish(MainActivity.class);
				}
			}

			@Override
			public void onRequestFail(String code, String msg) {
				mSwipeBackHelper.forwardAndFinish(MainActivity.class);
			}
		}, new JsonHttpRepFailListener() {
			@Override
			public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
				mSwipeBackHelper.forwardAndFinish(MainActivity.class);
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// With 3 images, only position 2 shows the start button; swiping back hides it again.
		if (position == imageUrls.size() - 1) {
			btnStart.setVisibility(View.VISIBLE);
		} else {
			btnStart.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_guide_start:
		case R.id.tv_guide_skip:
			// Both ids fall through to here, so skip and start both mark the guide as seen.
			preferences.setGuide(true);
			mSwipeBackHelper.forwardAndFinish(MainActivity.class);
			break;
		}
	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new ImageView, loaded with no_pic as placeholder and stretched by
			// FIT_XY to fill the page.
			ImageView imageView = new ImageView(getApplicationContext());

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			imageView.setLayoutParams(layoutParams);
			Utils.showImage(GuideActivity.this, imageUrls.get(position), R.drawable.no_pic, imageView);
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			container.addView(imageView);

			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The ImageView returned by instantiateItem is its own key object.
			return view == object;
		}
	}
}
