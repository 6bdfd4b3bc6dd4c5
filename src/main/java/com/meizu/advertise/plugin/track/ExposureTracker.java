/*
 * Reports an impression in two stages: every third-party win-notice URL is pinged with GET, and
 * when all have answered, an EXPOSURE protobuf report goes to the tracking server. The ad data's
 * win-notice map holds each ping's state, and its win-notice code holds the report's state, with
 * 100 meaning in flight. An answer for a ping stores its HTTP code and triggers a recount. The
 * server's answer sets the code to 200 on success or to the failure's HTTP code.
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

/**
 * <p>发送曝光监测Request</p>
 */
public class ExposureTracker implements ResponseListener<NetworkResponse> {

    private Context context;
    private AdDataImpl adData;
    private Map<String, Integer> statusMap;

    public ExposureTracker(Context context, AdDataImpl adData) {
        this.context = context;
        this.adData = adData;
    }

    /**
     * <p>曝光监测状态：0 - 未上报，100 - 上报中，其他 - 已上报，值为返回的状态码（> 100 视为上报完成）</p>
     */
    public void start() {
        statusMap = adData.getWinNoticeUrls();

        int finishedCount = 0;
        if (statusMap != null) {
            for (String pingUrl : statusMap.keySet()) {
                int status = statusMap.get(pingUrl);
                if (status == 0) {
                    TrackingRequest req = new TrackingRequest(Request.Method.GET, pingUrl, null, this);
                    AdSdk.getRequestQueue().add(req);
                    // Set to 100 right after queueing, so a second start call doesn't ping the
                    // same URL again.
                    statusMap.put(pingUrl, 100);
                } else if (status > 100) {
                    finishedCount++;
                }
            }
        }
        maybeSendTracking(finishedCount);
    }

    /**
     * 第三方监测全部上报完成（状态码大于100）后，才上报服务器
     *
     * @param finishedCount 已上报完成的第三方监测数量
     */
    private void maybeSendTracking(int finishedCount) {
        // The report is posted only while the code is still 0; for example, 4 URLs with 3 finished
        // gives 3 != 4, so nothing is sent yet.
        if (adData.getWinNoticeUrlCode() == 0 // 告诉服务器他上报了，
                && (statusMap == null || finishedCount == statusMap.size())) {
            Mzsdk.AdTracking adTracking = TrackingBuilder.build(context, Mzsdk.AdTracking.TrackType.EXPOSURE, adData);
            TrackingRequest req = new TrackingRequest(Request.Method.POST,
                    "https://tracking.example/sdk/track", adTracking,
                    new TrackCallback(adTracking, this));
            Logger.log("adTracking: " + adTracking);
            AdSdk.getRequestQueue().add(req);
            // Any nonzero code, whether set here or by an answer, keeps later recounts from
            // posting again.
            adData.setWinNoticeUrlCode(100);
        }
    }

    public void handleResult(String url, NetworkResponse response) {
        if ("https://tracking.example/sdk/track".equals(url)) {
            adData.setWinNoticeUrlCode(200);
        } else {
            statusMap.put(url, response.statusCode);
            updateCounts();
        }
    }

    @Override
    public void onFailure(String url, int httpCode, Exception error) {
        if ("https://tracking.example/sdk/track".equals(url)) {
            adData.setWinNoticeUrlCode(httpCode);
        } else {
            // A failed ping is stored with its code, 500 if there was no HTTP reply, which is
            // above 100 and so counts as finished.
            statusMap.put(url, httpCode);
            updateCounts();
        }
    }


    @Override
    public void onSuccess(String url, NetworkResponse response) {
        handleResult(url, response);
    }

    private void updateCounts() {
        int finishedCount = 0;
        // Counting from scratch means duplicate answers for one URL are counted once.
        for (String url : statusMap.keySet()) {
            int code = statusMap.get(url);
            if (code > 100) {
                finishedCount++;
            }
        }
        maybeSendTracking(finishedCount);
    }
}
