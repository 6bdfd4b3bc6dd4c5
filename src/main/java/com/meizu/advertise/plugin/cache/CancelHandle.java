/*
 * Handle returned by AdLoader.loadAd for cancelling that pending request.
 */
package com.meizu.advertise.plugin.cache;

/**
 * 类似于Future.cancel
 */
public interface CancelHandle {
    void cancel();
}
