package com.meizu.advertise.plugin.settings;

/**
 * 设置开屏相关属性
 */
public interface SplashSettings {
    /**
     * 获取开屏停留时间，默认：3000ms
     */
    long getSplashTime();

    /**
     * 设置开屏停留时间
     *
     * @param splashTime 单位：毫秒
     */
    void setSplashTime(long splashTime);

    /**
     * 获取开屏广告个数，默认：1个
     */
    int getSplashCount();

    /**
     * 设置开屏广告个数
     *
     * @param count 个数
     */
    void setSplashCount(int count);
}
