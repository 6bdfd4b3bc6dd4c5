/*
 * sendTracking builds an AdTracking message for the ad and type with TrackingBuilder, logs it, and
 * posts it to the tracking endpoint on the SDK's shared request queue. The request's listener is a
 * TrackCallback that holds both the message and this tracker. onSuccess and onFailure here only
 * write log lines.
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

/**
 * 发送请求 处理回包
 * <p>Sends one tracking report of a fixed type; results are only logged.</p>
 */
public class AdTracker implements ResponseListener<NetworkResponse> {

    private Context context;
    private AdDataImpl adData;
    private Mzsdk.AdTracking.TrackType trackType;


    public AdTracker(Context context, AdDataImpl adData, Mzsdk.AdTracking.TrackType trackType) {
        this.context = context;
        this.adData = adData;
        this.trackType = trackType;
    }

    /**
     * Each call builds and queues a new report; nothing here stops the same type from being sent
     * twice.
     */
    public void sendTracking() {
        Mzsdk.AdTracking adTracking = TrackingBuilder.build(context, trackType, adData);
        TrackingRequest request = new TrackingRequest(Request.Method.POST,
                "https://tracking.example/sdk/track", adTracking,
                new TrackCallback(adTracking, this));
        Logger.log("adTracking: " + adTracking);
        AdSdk.getRequestQueue().add(request);
    }

    public void onTrackSuccess(String url, NetworkResponse response) {
        Logger.log("track success, trackType: " + trackType);
    }

    @Override
    public void onFailure(String url, int httpCode, Exception error) {
        // httpCode is the response status, or 500 when the request failed without one.
        Logger.log("track failure, trackType: " + trackType + ", statusCode = " + httpCode, error);
    }

    @Override
    public void onSuccess(String url, NetworkResponse response) {
        onTrackSuccess(url, response);
    }
}
