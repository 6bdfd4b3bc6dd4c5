/*
 * Keeps served ads per mzid in a concurrent in-memory map mirrored to a private SharedPreferences
 * file, where each entry is the ad's JSON. The constructor reloads that file and drops entries
 * that fail to parse or have expired. getAd hands an entry out at most once by removing it from
 * both stores, and returns nothing while the network is down. putAd writes both stores and posts
 * each icon and image URL to this main-looper Handler, whose handleMessage preloads images that
 * are not yet cached.
 */
package com.meizu.advertise.plugin.cache.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.cache.AdCache;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.image.ImageLoader;
import com.meizu.advertise.plugin.util.NetworkUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiskAdCache extends Handler implements AdCache {
    private Context context;
    private ImageLoader imageLoader;
    private SharedPreferences preferences;

    /**
     * Keyed by mzid; entries added by putAd are also written to preferences unless toJson fails.
     */
    private ConcurrentHashMap<String, AdData> adCache;

    /**
     * Binding to the main looper makes handleMessage, and so image preloading, run on the main
     * thread.
     */
    public DiskAdCache(Context context, ImageLoader imageLoader) {
        super(Looper.getMainLooper());

        this.context = context;
        this.imageLoader = imageLoader;

        this.adCache = new ConcurrentHashMap<>();

        loadDiskCache();
    }

    /**
     * Also assigns preferences, which getAd and putAd use afterwards; runs synchronously inside
     * the constructor.
     */
    protected void loadDiskCache() {
        try {
            long startTime = SystemClock.elapsedRealtime();

            preferences = context.getSharedPreferences("MZ_AD_CACHE", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = preferences.getAll();
            for (String key : allEntries.keySet()) {
                Object value = allEntries.get(key);
                if (value == null) {
                    continue;
                }

                AdDataImpl data = AdDataImpl.fromJson(value.toString());
                // Unreadable or expired entries are deleted from disk so they are not parsed again
                // on the next start.
                if (data == null || data.isExpired()) {
                    preferences.edit().remove(key).apply();
                    continue;
                }

                this.adCache.put(key, data);
            }

            Logger.debug("AdCache from disk cache: " + (SystemClock.elapsedRealtime() - startTime));
        } catch (Exception e) {
            Logger.error("init disk cache exception", e);
        }
    }

    @Override
    public synchronized AdData getAd(String mzid) {
        try {
            // Checked before the lookup, so while offline the entry stays cached for a later call.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                Logger.debug("network unavailable");
                return null;
            }

            AdData data = this.adCache.get(mzid);
            if (data == null) {
                return null;
            }

            // Removed from both stores before the expiry check, so an expired ad is discarded too;
            // the two-argument remove drops the entry only if it still maps to this same object.
            this.adCache.remove(mzid, data);
            preferences.edit().remove(mzid).apply();

            if (data.isExpired()) {
                Logger.debug("mzid: " + mzid + ", data is expired");
                return null;
            }

            return data;
        } catch (Exception e) {
            Logger.error("get cache data exception", e);
            return null;
        }
    }

    @Override
    public synchronized void putAd(String mzid, AdData data) {
        try {
            Logger.debug("mzid: " + mzid + ", put cache data");

            this.adCache.put(mzid, data);

            String dataJson = data.toJson();
            // A null JSON leaves the ad in memory only, so it is not reloaded after the process
            // restarts.
            if (dataJson != null) {
                preferences.edit().putString(mzid, dataJson).apply();
            }

            preloadImages(data.getIconSrcs());
            preloadImages(data.getImageSrcs());
        } catch (Exception e) {
            Logger.error("put cache data exception", e);
        }
    }

    private void preloadImages(List<String> imageUrls) {
        if (imageUrls != null) {
            for (String imageUrl : imageUrls) {
                Message msg = this.obtainMessage();
                msg.obj = imageUrl;
                this.sendMessage(msg);
            }
        }
    }

    /**
     * Skips URLs the loader has already cached, or all of them when NetworkUtils disallows
     * preloading; the load starts with no callback.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            String imageUrl = (String) msg.obj;
            if (!imageLoader.isCached(imageUrl) && NetworkUtils.isPreloadAllowed(context)) {
                Logger.debug("pre load image");
                imageLoader.startLoad(imageUrl, null);
            }
        } catch (Exception e) {
            Logger.error("handle message exception", e);
        }
    }
}
