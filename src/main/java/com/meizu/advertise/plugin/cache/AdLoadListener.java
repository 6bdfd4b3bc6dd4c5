package com.meizu.advertise.plugin.cache;

/**
 * Callbacks for a single ad load request.
 */
public interface AdLoadListener {
    /**
     * 广告请求回调接口
     *
     * @param data 广告数据
     */
    void onAdLoaded(AdData data);

    /**
     * 广告加载时间
     *
     * @param loadTime 加载时间
     */
    void onLoadTime(long loadTime);

    /**
     * 广告请求失败回调接口
     *
     * @param errorCode 错误码
     * @param cause     错误原因
     */
    void onError(int errorCode, Exception cause);
}
