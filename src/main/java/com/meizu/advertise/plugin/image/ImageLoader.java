package com.meizu.advertise.plugin.image;

/**
 * <p>图片加载模块</p>
 */
public interface ImageLoader {

    /**
     * <p>判断图片是否缓存。</p>
     *
     * <p>这个方法只能在主线程被调用。</p>
     *
     * @param url 图片url，url为空返回false
     * @return 缓存了为true
     */
    boolean isCached(String url);

    /**
     * 请求加载图片
     *
     * @param url 需要加载的图片url
     * @param listener 回调对象
     * @return 返回异步任务
     */
    ImageTask startLoad(String url, ImageLoadListener listener);
}
