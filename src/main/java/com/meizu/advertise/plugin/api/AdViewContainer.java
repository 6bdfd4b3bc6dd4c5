package com.meizu.advertise.plugin.api;

/**
 * 不需要自定义样式的广告View，如BannerView
 */

public interface AdViewContainer extends AdViewLifecycle {

}
