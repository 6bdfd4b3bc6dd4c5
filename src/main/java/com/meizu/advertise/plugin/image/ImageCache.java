package com.meizu.advertise.plugin.image;

/**
 * <p>图片缓存</p>
 */
public interface ImageCache {

    /**
     * 返回BitmapHolder，如果没有缓存，则返回空
     * @param url 图片地址
     * @return BitmapHolder
     */
    BitmapHolder get(String url);

    /**
     * 缓存图片
     * @param url 图片地址
     * @param bitmapHolder 图片
     */
    void put(String url, BitmapHolder bitmapHolder);
}
