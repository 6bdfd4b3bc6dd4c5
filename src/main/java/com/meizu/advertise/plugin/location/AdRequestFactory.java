/*
 * Builds the protobuf AdRequest sent to the ad server from the SDK's app id, device details from
 * DeviceInfo and a GPS fix from LocationHelper. Optional values that come back null are left
 * unset, so the server sees those fields as absent rather than empty.
 */
package com.meizu.advertise.plugin.location;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.util.DeviceInfo;

public class AdRequestFactory {

    /**
     * The query for one ad, or for every ad of the app when mzid is empty; fields the device
     * cannot give are left out.
     */
    public static Mzsdk.AdRequest create(Context context, String mzid) {
        Mzsdk.AdRequest.Builder builder = Mzsdk.AdRequest.newBuilder();
        // TextUtils.isEmpty is true for both null and "", so either one gives a query with no
        // mzid, which asks for all the app's ads.
        if (!TextUtils.isEmpty(mzid)) {
            builder.setMzid(mzid);
        }
        if (AdSdk.getAppId() != null) {
            builder.setAppId(AdSdk.getAppId());
        }
        String value = DeviceInfo.getModel();
        if (value != null) {
            builder.setModel(value);
        }
        value = DeviceInfo.getSerialNo(context);
        if (value != null) {
            builder.setSerialNo(value);
        }
        value = DeviceInfo.getImei(context);
        if (value != null) {
            builder.setImei(value);
        }
        value = DeviceInfo.getMacAddress();
        if (value != null) {
            builder.setMacAddress(value);
        }
        value = DeviceInfo.getAndroidId(context);
        if (value != null) {
            builder.setAndroidId(value);
        }
        value = DeviceInfo.getTimeZoneOffset();
        if (value != null) {
            builder.setTimeZone(value);
        }
        builder.setLanguage(DeviceInfo.getLanguage());
        builder.setIpv4Address(DeviceInfo.getIpv4Address());
        builder.setCellularInfo(DeviceInfo.getCellularInfo(context));

        // A null result leaves the gps field unset; otherwise the fix's latitude and longitude
        // reach the query, as the test's 22.5 and 113.9 do.
        Mzsdk.Gps gps = LocationHelper.getGps(context);
        if (gps != null) {
            builder.setGps(gps);
        }
        return builder.build();
    }
}
