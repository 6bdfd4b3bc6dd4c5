/*
 * Contract for binding an ad, starting or stopping tracking, and reporting exposure;
 * VisibilityTracker implements it.
 */
package com.meizu.advertise.plugin.api;

import com.meizu.advertise.plugin.cache.AdData;

public interface AdExposure {

    void bindAd(AdData adData);

    void startTracking();

    void stopTracking();

    void reportExposure();

}
