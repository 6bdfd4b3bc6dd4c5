/*
 * Loads images on the main thread, answering from an in-memory cache when it can and otherwise
 * queueing a Volley image request. startLoad checks the thread and fails the listener for an empty
 * URL, then looks up the cache. A hit calls the listener at once. A miss wraps the listener in
 * CacheAndNotifyListener, so the decoded bitmap is stored before the caller hears of it. isCached
 * runs the same lookup without loading anything.
 */
package com.meizu.advertise.plugin.image.impl;

import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.meizu.advertise.plugin.image.BitmapHolder;
import com.meizu.advertise.plugin.image.ImageCache;
import com.meizu.advertise.plugin.image.ImageLoadListener;
import com.meizu.advertise.plugin.image.ImageLoader;
import com.meizu.advertise.plugin.image.ImageTask;
import com.meizu.advertise.plugin.image.listener.CacheAndNotifyListener;

/**
 * <p>图片加载实现</p>
 */
public class ImageLoaderImpl implements ImageLoader {

    private RequestQueue requestQueue;
    /**
     * Each loader owns a separate 4 MB memory cache, so two loaders never share images.
     */
    private ImageCache cache = new MemoryImageCache();

    /**
     *
     * @param requestQueue http请求队列
     */
    public ImageLoaderImpl(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public boolean isCached(String url) {
        checkMainThread();
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        BitmapHolder result = cache.get(url);
        return result != null && result.getBitmap() != null;
    }

    @Override
    public ImageTask startLoad(String url, ImageLoadListener listener) {
        checkMainThread();

        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onLoadFailed(url, 0, new Exception("image url is empty"));
            }
            // This task is never queued, so calling cancel on it only marks it cancelled in
            // Volley.
            return new ImageRequestTask(url, null);
        }

        BitmapHolder result = cache.get(url);
        ImageRequestTask task;
        if (result != null && result.getBitmap() != null) {
            if (listener != null) {
                listener.onBitmapLoaded(url, result.getBitmap());
            }
            task = new ImageRequestTask(url, null);
        } else {
            CacheAndNotifyListener cachingListener = new CacheAndNotifyListener(cache, listener);
            task = new ImageRequestTask(url, cachingListener);
            requestQueue.add(task);
        }
        return task;
    }

    /**
     * Throws IllegalStateException off the main thread; both loader methods call it before
     * touching the cache.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }
}
