/*
 * Callback pair that tells whether an AdTracking report reached the tracking server.
 */
package com.meizu.advertise.plugin.track;

import com.meizu.advertise.plugin.api.Mzsdk;

/**
 * <p>监测服务器回调接口</p>
 */
public interface TrackingCallback {

    void onTrackingSent(Mzsdk.AdTracking adTracking);
    void onTrackingFailed(Mzsdk.AdTracking adTracking);
}
