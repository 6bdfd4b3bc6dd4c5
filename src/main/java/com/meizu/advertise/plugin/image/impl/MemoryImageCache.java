/*
 * Keeps holders in an LRU map capped at 4 MB of bitmap bytes and evicts the least recently used
 * entry when an insert goes over.
 */
package com.meizu.advertise.plugin.image.impl;

import android.util.LruCache;

import com.meizu.advertise.plugin.image.BitmapHolder;
import com.meizu.advertise.plugin.image.ImageCache;

/**
 * <p>内存图片缓存，按图片字节数计算大小</p>
 */
public class MemoryImageCache implements ImageCache {

    private final LruCache<String, BitmapHolder> lruCache =
            new LruCache<String, BitmapHolder>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, BitmapHolder value) {
                    // Size is counted in bytes: a 1000x1000 RGB_565 bitmap weighs 2,000,000, so
                    // two fit under 4,194,304 and a third evicts the least recently used.
                    return value.getBitmap().getByteCount();
                }
            };

    @Override
    public BitmapHolder get(String url) {
        return lruCache.get(url);
    }

    @Override
    public void put(String url, BitmapHolder bitmapHolder) {
        lruCache.put(url, bitmapHolder);
    }
}
