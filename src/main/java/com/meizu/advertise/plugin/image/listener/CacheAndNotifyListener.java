/*
 * Bridges a Volley image response to an ImageLoadListener, storing each loaded bitmap in the
 * shared cache before passing it on; failures are only forwarded.
 */
package com.meizu.advertise.plugin.image.listener;

import android.graphics.Bitmap;

import com.meizu.advertise.plugin.image.ImageCache;
import com.meizu.advertise.plugin.image.ImageLoadListener;
import com.meizu.advertise.plugin.image.impl.BitmapEntry;
import com.meizu.advertise.plugin.net.ResponseListener;

/**
 * <p>缓存加载到的图片并通知回调</p>
 */
public class CacheAndNotifyListener implements ResponseListener<Bitmap> {

    private ImageCache cache;
    private ImageLoadListener listener;

    public CacheAndNotifyListener(ImageCache cache, ImageLoadListener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    public void deliverBitmap(String url, Bitmap response) {
        // The entry is cached before the listener runs, and its timestamp is always 0.
        BitmapEntry bitmapEntry = new BitmapEntry(response, 0);
        cache.put(url, bitmapEntry);
        if (listener != null) {
            listener.onBitmapLoaded(url, response);
        }
    }

    @Override
    public void onFailure(String url, int httpCode, Exception error) {
        // Nothing is cached on failure, so the next startLoad for this URL goes to the network
        // again.
        if (listener != null) {
            listener.onLoadFailed(url, httpCode, error);
        }
    }

    @Override
    public void onSuccess(String url, Bitmap result) {
        deliverBitmap(url, result);
    }
}
