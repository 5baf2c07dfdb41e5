/*
 * Shows the pictures in the shared Const.listPics list as a swipeable, zoomable gallery, opening
 * at the "index" extra (default 0) with a "current/total" title. Strings starting with "http" load
 * remotely; any other string goes to BitmapUtil as a local path. The right menu asks for
 * confirmation, then renders the current page view into a half-size bitmap, writes it as a JPEG
 * under DCIM, inserts it into the media store and requests a media scan. The list is cleared on
 * destroy, so the caller must fill Const.listPics before each start.
 */
package com.bravavan.sweetpraise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.tools.BitmapUtil;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.ConfirmDialog;
import com.bravavan.sweetpraise.view.ZoomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImageCheckActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	/**
	 * The page now shown; onPageSelected updates it and the save action uses it to pick the view.
	 */
	private int position;
	private ConfirmDialog confirmDialog;
	/**
	 * Maps page index to the view built for it, so the save action can find the view for the
	 * current position.
	 */
	private SparseArray<View> pages = new SparseArray<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_check);
		initView();
	}

	public void initView() {
		setRightMenu("保存图片");
		position = getIntent().getIntExtra("index", 0);

		viewPager = (ViewPager) findViewById(R.id.vp_image_check_viewpager);
		ImagePagerAdapter adapter = new ImagePagerAdapter(this, Const.listPics);

		viewPager.setAdapter(adapter);
		// The adapter is set first so the starting index is valid; opening with index 2 of 5
		// pictures gives the title "3/5".
		viewPager.setCurrentItem(position);
		// Keeps up to 3 pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setPageMargin(Utils.dp2px(this, 20));

		viewPager.addOnPageChangeListener(this);

		setTitles((position + 1) + "/" + Const.listPics.size());
	}

	public class ImagePagerAdapter extends PagerAdapter {
		private Context context;
		private List<String> listPics;

		public ImagePagerAdapter(Context context, List<String> list) {
			this.context = context;
			this.listPics = list;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return listPics.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ZoomImageView zoomImageView = new ZoomImageView(context);
			container.addView(zoomImageView);
			// The view is recorded here because the adapter holds no other reference for the save
			// action to use.
			pages.put(position, zoomImageView);
			String url= listPics.get(position);
			// Any string starting with "http", including https, loads remotely with no_pic as
			// placeholder.
			if(url.startsWith("http")){
				Utils.showImage2(context, url, R.drawable.no_pic, zoomImageView);
			}else{
				BitmapUtil.getImageViewBitmap(zoomImageView,url);
			}
			return zoomImageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		ImageCheckActivity.this.position = position;
		setTitles((position + 1) + "/" + Const.listPics.size());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Const.listPics.clear();
	}

	private void showConfirmDialog() {
		// Built once and reused; the listener reads position when confirmed, so it always saves
		// the page shown at that moment.
		if (confirmDialog == null) {
			confirmDialog = new ConfirmDialog(this, "确定要保存此图片吗？", "取消", "确定");
			confirmDialog.setOnConfirmDoneListener(new ConfirmDialog.OnConfirmDoneListener() {
				@Override
				public void onConfirmDone() {
					saveBitmapFromView(pages.get(position));
				}
			});
		}

		confirmDialog.show();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.tv_view_title_menu){
			showConfirmDialog();
		}
	}

	public void saveBitmapFromView(View view) {
		int width =0,height=0;
		// The bitmap matches the view's laid-out size in ARGB_8888.
		width=view.getWidth();
		height=view.getHeight();
		Bitmap screenShot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screenShot);
		// Laying the view out at the origin makes draw fill the canvas from its top-left corner.
		view.layout(0, 0, width, height);
		view.draw(canvas); 
		Matrix matrix=new Matrix();
		// Halves both sides, e.g. a 1080x1920 capture becomes 540x960.
		matrix.postScale(0.5f, 0.5f); 
		screenShot = Bitmap.createBitmap(screenShot, 0, 0, screenShot.getWidth(),
				screenShot.getHeight(), matrix, true);
		// Names are timestamps to the second, so two saves in the same second share one name and
		// the older file is deleted below.
		String fileName=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".JPEG";
		saveBitmap(screenShot,fileName);
	}

	public void saveBitmap(Bitmap bitmap, String strFileName)
	{
		String filePath=null;
		// One device brand saves into DCIM/Camera; all others save into DCIM itself.
		if(android.os.Build.BRAND.equals("Xiaomi"))
		{
			filePath=Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/"+strFileName;
		}
		else{
			filePath=Environment.getExternalStorageDirectory().getPath()+"/DCIM/" + strFileName;
		}
		File file = new File(filePath); 
		if(file.exists()){
			file.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Quality 90; the stream is flushed and closed and the image inserted into the media
			// store only when compress reports success.
			if(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos))
			{
				fos.flush();
				fos.close();
				MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), strFileName, null);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Either failure shows a toast and returns before the scan broadcast and success
			// toast.
			Utils.showToast(this, "保存图片失败");
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Utils.showToast(this, "保存图片失败");
			return;
		}
		// Asks the media scanner to index the file through its file URI so it appears in the
		// gallery.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
		Utils.showToast(this, "已保存图片至系统相册");
	}
}
