/*
 * One callback for when an ad has been shown; VisibilityTracker calls it on exposure and
 * AdEventListener extends it.
 */
package com.meizu.advertise.plugin.api;

/**
 * 广告展示的回调接口
 */

public interface AdShowListener {

    void onShown();

}
