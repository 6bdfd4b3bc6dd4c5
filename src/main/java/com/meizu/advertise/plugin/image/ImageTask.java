package com.meizu.advertise.plugin.image;

/**
 * <p>加载图片异步任务</p>
 */
public interface ImageTask {

    /**
     * 取消图片请求任务
     */
    void cancel();
}
