/*
 * Lets the user choose a place, or just the current city, and returns the choice to the calling
 * screen. After coarse-location permission is granted, one location fix fills the city view and
 * starts an AMap POI search on the fix's AOI name. Each edit in the keyword field starts a new
 * search. onPoiSearched turns each page of results into LocationAddressInfo rows for the
 * RecyclerView. A failed search falls back once to the fix's address, coordinated through
 * searchStr and adressStr. Tapping the city view returns cityStr with result code 102, and the
 * other view returns an empty no_city with 1002.
 */
package com.bravavan.sweetpraise.republish;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.LocationListAdapter;
import com.bravavan.sweetpraise.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationSearchActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener {

    private EditText mEt_keyword;
    private TextView tvNo, tvCity;
    private RecyclerView listView;
    private LocationListAdapter listAdapter;

    /**
     * City from the last successful fix. It stays "" until one arrives, and is returned as the
     * city extra.
     */
    private String cityStr = "";
    /**
     * Keyword of the most recent doSearchQuery. onPoiSearched compares it with adressStr to decide
     * on the fallback search.
     */
    private String searchStr = "";
    /**
     * Address of the last successful fix. It is "" before any fix, which is also the fallback
     * keyword then.
     */
    private String adressStr = "";
    /**
     * Latest text from the keyword field.
     */
    private String keyWord = "";
    /**
     * Reset to 0 by every search, so only the first page of up to 20 items is ever requested.
     */
    private int currentPage = 0;

    /**
     * Latest query issued. onPoiSearched accepts only results whose query equals this one.
     */
    private PoiSearch.Query query;// Poi查询条件类
    private PoiSearch poiSearch;// POI搜索

    /**
     * Last result that passed the query check in onPoiSearched.
     */
    private PoiResult poiResult; // poi返回的结果

    //声明AMapLocationClient类对象
    AMapLocationClient mLocationClient = null;

    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Sent with the permission request and checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 0;

    @Override
    @TargetApi(23)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        setTitles("位置");

        mEt_keyword = (EditText) findViewById(R.id.et_keyword);
        tvNo = (TextView) findViewById(R.id.tv_location_no);
        tvCity = (TextView) findViewById(R.id.tv_location_city);
        // Both views are handled in onClick and end the activity with a result.
        tvNo.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        listView = (RecyclerView) findViewById(R.id.irc_listview);
        listView.setLayoutManager(new LinearLayoutManager(this));


        // Without the permission, both the keyword watcher and the fix wait for a grant, so typing
        // starts no search until then.
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else {//执行权限申请成功后的逻辑
            initListener();
            getCurrentLocationLatLng();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single permission is requested, so grantResults[0] decides. An empty array starts
        // neither the watcher nor the fix.
        if (requestCode == REQUEST_PERMISSION_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initListener();
            getCurrentLocationLatLng();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initListener() {

        // Only onTextChanged acts. Every edit starts a new search, and clearing the field shows a
        // toast and leaves the previous results in the list.
        mEt_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                keyWord = String.valueOf(s);
                if ("".equals(keyWord)) {
                    Toast.makeText(LocationSearchActivity.this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    doSearchQuery(keyWord);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery(String keyStr) {
        // searchStr is set before the asynchronous search starts, so the fallback check in
        // onPoiSearched compares the keyword of this query.
        currentPage = 0;
        searchStr = keyStr;
        query = new PoiSearch.Query(keyStr, "", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(20);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查询页码

        // A new PoiSearch is built for each query, with this activity as its result listener.
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        // Runs once per started client, since the client is set to take a single fix.
        @Override
        public void onLocationChanged(AMapLocation disLocation) {

            // As in the rest of this listener, a disabled GPS provider drops the fix and only
            // shows a toast.
            if (isGpsEnabled(getApplicationContext())) {
                if (null != disLocation) {
                    if (disLocation.getErrorCode() == 0) {

                        //定位成功回调信息，设置相关消息
                        int locationType = disLocation.getLocationType();//获取当前定位结果来源
                        double lat = disLocation.getLatitude();
                        double lng = disLocation.getLongitude();
                        LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
                        float accuracy = disLocation.getAccuracy();//获取精度信息
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(disLocation.getTime());
                        String date_format = df.format(date);//定位时间
                        String address = disLocation.getAddress();
                        String country = disLocation.getCountry();
                        String province = disLocation.getProvince();
                        String city = disLocation.getCity();
                        String district = disLocation.getDistrict();
                        String street = disLocation.getStreet();
                        String streetnum = disLocation.getStreetNum();
                        String cityCode = disLocation.getCityCode();
                        String adCode = disLocation.getAdCode();
                        String aoiName = disLocation.getAoiName();
                        String buildingId = disLocation.getBuildingId();
                        String floor = disLocation.getFloor();

                        int ss = disLocation.getGpsAccuracyStatus();//获取当前GPS精度状态

                        // The fix's city fills both the view and cityStr, which the city button
                        // returns.
                        tvCity.setText(disLocation.getCity());
                        cityStr = disLocation.getCity();
                        if (mLocationClient != null) {
                            mLocationClient.stopLocation();
                        }

                        // The first search uses the AOI name. If it fails with a code other than
                        // 1000, onPoiSearched searches the address held in adressStr. If that also
                        // fails, searchStr equals adressStr and no further search is made.
                        doSearchQuery(disLocation.getAoiName());

                        adressStr = disLocation.getAddress();

                        Utils.loge("=========="+adressStr);
                    } else {
                        //显示错误信息ErrCode是错误码，errInfo是错误信息
                        Log.e("AmapError", "location Error, ErrCode:"
                                + disLocation.getErrorCode() + ", errInfo:"
                                + disLocation.getErrorInfo());
                    }
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "未开启GPS", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    /**
     * Builds a new client each call, set for high accuracy, a single fix, a 20 000 ms HTTP timeout
     * and no cache, and starts it. The fix arrives in mLocationListener.
     */
    private void getCurrentLocationLatLng() {
        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());

        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);

        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();

        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);

        //设置请求超时时间(毫秒)
        mLocationOption.setHttpTimeOut(20 * 1000);

        //关闭定位缓存
        mLocationOption.setLocationCacheEnable(false);

        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);

        //启动定位
        mLocationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when permission was never granted, because no client was built.
        if (null != mLocationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            mLocationClient.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The client is stopped on pause and not restarted in this class.
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
        }
    }

    /**
     * 返回GPS定位是否开启
     *
     * @param context
     * @return
     */
    private boolean isGpsEnabled(Context context) {
        LocationManager locationManager
                = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // False when the service is unavailable, and otherwise whether the GPS provider is
        // enabled.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * POI搜索结果回调
     *
     * @param poiResult  结果
     * @param resultCode 标示错误码
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int resultCode) {

        // Result code 1000 is handled as a completed search. A null result or query in that case
        // shows the no-results toast.
        if (resultCode == 1000) {
            if (poiResult != null && poiResult.getQuery() != null) {// 搜索poi的结果
                // Drops results from superseded queries. For example, typing "ab" then "abc" sends
                // two queries, and only the result for the "abc" query, which is held in query,
                // reaches the list.
                if (poiResult.getQuery().equals(query)) {// 是否是同一条
                    this.poiResult = poiResult;

                    List<LocationAddressInfo> list = new ArrayList<>();
                    List<PoiItem> poiItems = this.poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    List<SuggestionCity> suggestionCities = this.poiResult
                            .getSearchSuggestionCitys(); // 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息
                    List<String> suggestionStr = this.poiResult.getSearchSuggestionKeywords(); // 搜索建议关键字
                    // Each POI becomes one row: longitude and latitude as strings from
                    // String.valueOf, the title as the name and the snippet as the address. An
                    // empty page yields an empty list.
                    for (PoiItem poiItem : poiItems) {
                        LatLonPoint latLonPoint = poiItem.getLatLonPoint();
                        double longitude = latLonPoint.getLongitude();
                        double latitude = latLonPoint.getLatitude();
                        String cityName = poiItem.getCityName();
                        String poiName = poiItem.getTitle();
                        String poiAddress = poiItem.getSnippet();
                        LocationAddressInfo addressInfo = new LocationAddressInfo(String.valueOf(longitude), String.valueOf(latitude), poiName, poiAddress, cityName);
                        list.add(addressInfo);
                    }

                    Utils.loge("---------------" + list.size());

                    // A new adapter replaces the previous one, so the list shows only the latest
                    // accepted result.
                    listAdapter = new LocationListAdapter(this, list);
                    listView.setAdapter(listAdapter);

                }
            } else {
                Toast.makeText(LocationSearchActivity.this, "无搜索结果", Toast.LENGTH_SHORT).show();
            }
        } else if (!TextUtils.equals(searchStr, adressStr)) {
            // A result code other than 1000 starts one new search on adressStr, unless the failed
            // search was already that one. adressStr is "" until a fix has arrived.
            doSearchQuery(adressStr);
        }

    }

    /**
     * Left empty. This class only issues keyword searches through searchPOIAsyn.
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            // Returns cityStr, which is "" if no fix has arrived, under the key city with result
            // code 102.
            case R.id.tv_location_city:
                Intent intentCity = new Intent();
                intentCity.putExtra("city", cityStr);
                setResult(102, intentCity);
                finish();
                break;
            // Returns an empty no_city extra with result code 1002, separate from the city result.
            case R.id.tv_location_no:
                Intent intentNo = new Intent();
                intentNo.putExtra("no_city", "");
                setResult(1002, intentNo);
                finish();
                break;
        }
    }
}
