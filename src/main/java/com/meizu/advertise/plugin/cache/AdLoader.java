package com.meizu.advertise.plugin.cache;

/**
 * Loads ads by mzid, either from the network or from a cache.
 */
public interface AdLoader {
    /**
     * 请求广告数据
     *
     * @param mzid     mzid
     * @param listener 广告数据回调
     * @return 返回此请求的句柄，可通过此句柄取消请求
     */
    CancelHandle loadAd(String mzid, AdLoadListener listener);

    /**
     * 获取缓存的广告数据
     *
     * @param mzid mzid
     * @return 广告数据
     */
    AdData getCachedAd(String mzid);
}
