/*
 * Takes one device location fix with the AMap location client and writes its time and address
 * fields into a TextView. onCreate checks coarse-location permission and starts the fix at once,
 * or onRequestPermissionsResult starts it after a grant. getCurrentLocationLatLng builds and
 * starts the client, which reports back through mLocationListener. onPause stops the client and
 * onDestroy releases it, and both skip the call while the client is still null.
 */
package com.bravavan.sweetpraise.republish;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Location extends BaseActivity {

    /**
     * Receives the multi-line description built from a successful fix.
     */
    private TextView tv_action;

    //声明AMapLocationClient类对象
    AMapLocationClient mLocationClient = null;

    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Sent with the permission request and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 0;
    @Override
    @TargetApi(23)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        tv_action = (TextView) findViewById(R.id.tv_action);
        // Only ACCESS_COARSE_LOCATION is checked and requested.
        // When it is not yet granted, the fix starts once the user grants it.
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else {//执行权限申请成功后的逻辑
            getCurrentLocationLatLng();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so grantResults[0] is its answer. An empty array, as
        // for an interrupted request, starts nothing.
        if (requestCode == REQUEST_PERMISSION_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCurrentLocationLatLng();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {

        // Runs on each fix the client reports. With setOnceLocation(true) that is a single fix per
        // started client.
        @Override
        public void onLocationChanged(AMapLocation disLocation) {

            // The GPS provider switch is checked on every callback. When it is off, the fix is
            // dropped and only a centred toast is shown.
            if (isGpsEnabled(getApplicationContext())) {
                if(null != disLocation){
                    // An error code of 0 is treated as success. Any other code is logged with the
                    // tag AmapError and the view is left unchanged.
                    if (disLocation.getErrorCode() == 0) {

                        //定位成功回调信息，设置相关消息
                        int locationType = disLocation.getLocationType();//获取当前定位结果来源
                        double lat = disLocation.getLatitude();
                        double lng = disLocation.getLongitude();
                        LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
                        float accuracy = disLocation.getAccuracy();//获取精度信息
                        // getTime is in epoch milliseconds, formatted in the device's local time
                        // zone as for example 2000-01-01 08:00:00.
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

                        // String concatenation turns any null field into the text null, so a fix
                        // without an AOI ends with "…AOI信息:null".
                        String desc = "定位时间:" + date_format + "\n" +
                                "地址:" + address + "\n" +
                                "国家信息:" + country + "\n" +
                                "省信息:" + province + "\n" +
                                "城市信息:" + city + "\n" +
                                "城区信息:" + district + "\n" +
                                "街道信息:" + street + "\n" +
                                "街道门牌号信息:" + streetnum + "\n" +
                                "城市编码:" + cityCode + "\n" +
                                "地区编码:" + adCode + "\n" +
                                "获取当前定位点的AOI信息:" + aoiName;
                        tv_action.setText(desc);
                    } else {
                        //显示错误信息ErrCode是错误码，errInfo是错误信息
                        Log.e("AmapError","location Error, ErrCode:"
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
     * Creates a fresh client on every call. It is set for high accuracy, a single fix, a 20 000 ms
     * HTTP timeout and no cached fixes, then started. The result arrives later in
     * mLocationListener.
     */
    private void getCurrentLocationLatLng() {
        // The application context is passed, and the field keeps the client so onPause and
        // onDestroy can reach it.
        mLocationClient = new AMapLocationClient(this.getApplicationContext());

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

        // The client stays null when permission was never granted, because
        // getCurrentLocationLatLng never ran.
        if(null != mLocationClient){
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
        // Stopping on pause is not undone in this class, so a fix interrupted by a pause is not
        // requested again.
        if(null != mLocationClient){
            mLocationClient.stopLocation();
        }
    }

    /**
     * 返回GPS定位是否开启
     * @param context
     * @return
     */
    private boolean isGpsEnabled(Context context) {
        LocationManager locationManager
                = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Returns false when the LocationManager service is unavailable, and otherwise whether the
        // GPS provider is enabled.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
