/*
 * Single callback fired when an ad is closed; the banner and single views hide or end the ad in
 * it.
 */
package com.meizu.advertise.plugin.api;

/**
 * 广告被关闭的回调接口
 */
public interface AdCloseListener {

    void onClose();

}
