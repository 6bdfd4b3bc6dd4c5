package com.meizu.advertise.plugin.image;

import android.graphics.Bitmap;

/**
 * <p>图片请求响应的回调接口</p>
 */
public interface ImageLoadListener {

    /**
     * 图片加载成功回调
     *
     * @param url 加载的图片地址
     * @param bitmap 加载到图片
     */
    void onBitmapLoaded(String url, Bitmap bitmap);

    /**
     * 图片加载失败回调
     *
     * @param url 加载的图片地址
     * @param httpCode HTTP Code
     * @param error Exception
     */
    void onLoadFailed(String url, int httpCode, Exception error);
}
