package com.bravavan.sweetpraise.republish;

/**
 * 搜索到的位置（POI）
 */
public class LocationAddressInfo {
    public String longitude;
    public String latitude;
    public String name;
    public String address;
    public String city;

    public LocationAddressInfo(String longitude, String latitude, String name, String address, String city) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.name = name;
        this.address = address;
        this.city = city;
    }
}
