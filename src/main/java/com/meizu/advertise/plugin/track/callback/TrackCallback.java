/*
 * Adapts a network response listener to the tracking cache. It passes each success or failure
 * first to an optional delegate listener, then reports the tracking to AdSdk's global tracking
 * callback, so every request built with it feeds the retry cache.
 */
package com.meizu.advertise.plugin.track.callback;

import com.android.volley.NetworkResponse;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.net.ResponseListener;

public class TrackCallback implements ResponseListener {
    private Mzsdk.AdTracking tracking;
    private ResponseListener<NetworkResponse> callback;

    /**
     * The callback may be null, as it is for retry requests, and then only the global callback is
     * told.
     */
    public  TrackCallback(Mzsdk.AdTracking tracking, ResponseListener<NetworkResponse> callback) {
        this.tracking = tracking;
        this.callback = callback;
    }

    public void handleSuccess(String url, NetworkResponse response) {
        if (callback != null) {
            callback.onSuccess(url, response);
        }
        AdSdk.getTrackingCallback().onTrackingSent(tracking);
    }

    @Override
    public void onFailure(String url, int errorCode, Exception e) {
        if (callback != null) {
            callback.onFailure(url, errorCode, e);
        }
        AdSdk.getTrackingCallback().onTrackingFailed(tracking);
    }

    @Override
    public void onSuccess(String url, Object response) {
        // The raw listener hands over an Object, which is cast here to NetworkResponse; any other
        // type throws ClassCastException.
        handleSuccess(url, (NetworkResponse) response);
    }
}
