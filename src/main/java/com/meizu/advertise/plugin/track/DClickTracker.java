/*
 * Reports a click in two stages: a GET goes to each third-party click-notice URL, then one DCLICK
 * protobuf report goes to the tracking server once every URL has an answer. Ping states live in
 * the ad data's URL map, and the server report's state lives in its click-notice code; both use 0
 * for unsent and 100 for in flight. start sends whatever is still unsent. Each answer stores its
 * code and recounts, and maybeSendTracking posts the report only while the code is 0.
 */
package com.meizu.advertise.plugin.track;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.cache.impl.AdDataImpl;
import com.meizu.advertise.plugin.net.ResponseListener;
import com.meizu.advertise.plugin.track.callback.TrackCallback;
import com.meizu.advertise.plugin.util.TrackingBuilder;

import java.util.Map;

/** 点击监测
 */
public class DClickTracker implements ResponseListener<NetworkResponse> {

    private Context context;
    private AdDataImpl adData;
    private Map<String, Integer> statusMap;


    public DClickTracker(Context context, AdDataImpl adData) {
        this.context = context;
        this.adData = adData;
    }

    /**
     * 点击监测状态：
     * 0 - 未上报，
     * 100 - 上报中，
     * 其他 - 已上报，值为返回的状态码（> 100 视为上报完成）
     */
    public void start() {
        // The map belongs to adData and is updated in place, so states persist across start calls.
        statusMap = adData.getClickNoticeUrls();

        int finishedCount = 0;
        if (statusMap != null) {
            // Values of existing keys are replaced here; adding or removing keys inside this loop
            // would break the iteration.
            for (String pingUrl : statusMap.keySet()) {
                int status = statusMap.get(pingUrl);
                if (status == 0) {
                    TrackingRequest req = new TrackingRequest(Request.Method.GET, pingUrl, null, this);
                    AdSdk.getRequestQueue().add(req);
                    statusMap.put(pingUrl, 100);
                } else if (status > 100) {
                    // Failed pings count as finished too, because their stored HTTP code, such as
                    // 404 or 500, is above 100.
                    finishedCount++;
                }
            }
        }
        maybeSendTracking(finishedCount);
    }

    private void maybeSendTracking(int finishedCount) {
        // With 3 URLs of which 2 are answered, 2 != 3 and the report waits; an empty or null map
        // sends it at once.
        if (adData.getClickNoticeUrlCode() == 0 // 告诉服务器他上报了，
                && (statusMap == null || finishedCount == statusMap.size())) {
            Mzsdk.AdTracking adTracking = TrackingBuilder.build(context, Mzsdk.AdTracking.TrackType.DCLICK, adData);
            TrackingRequest req = new TrackingRequest(Request.Method.POST,
                    "https://tracking.example/sdk/track", adTracking,
                    new TrackCallback(adTracking, this));
            Logger.log("adTracking: " + adTracking);
            AdSdk.getRequestQueue().add(req);
            // Marks the report as in flight so later recounts skip it.
            adData.setClickNoticeUrlCode(100);
        }
    }

    public void handleResult(String url, NetworkResponse response) {
        if ("https://tracking.example/sdk/track".equals(url)) {
            adData.setClickNoticeUrlCode(200);
        } else {
            statusMap.put(url, response.statusCode);
            updateCounts();
        }
    }

    @Override
    public void onFailure(String url, int httpCode, Exception error) {
        if ("https://tracking.example/sdk/track".equals(url)) {
            adData.setClickNoticeUrlCode(httpCode);
        } else {
            statusMap.put(url, httpCode);
            updateCounts();
        }
    }


    @Override
    public void onSuccess(String url, NetworkResponse response) {
        handleResult(url, response);
    }

    /**
     * A full recount, so a repeated answer for one URL can't push the count past the map size.
     */
    private void updateCounts() {
        int finishedCount = 0;
        for (String url : statusMap.keySet()) {
            int code = statusMap.get(url);
            if (code > 100) {
                finishedCount++;
            }
        }
        maybeSendTracking(finishedCount);
    }
}
