package com.meizu.advertise.plugin.cache;

/**
 * 广告缓存
 */
public interface AdCache {
    /**
     * 获取广告数据
     *
     * @param mzid mzid
     * @return 广告数据
     */
    AdData getAd(String mzid);

    /**
     * 缓存广告数据
     *
     * @param mzid mzid
     * @param data 广告数据
     */
    void putAd(String mzid, AdData data);
}
