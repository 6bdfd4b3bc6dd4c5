/*
 * Static holder for the SDK's shared services. init builds them in dependency order: a Volley
 * request queue, an image loader on that queue, a disk cache using the image loader, and an ad
 * loader using the queue and cache. It also creates the splash settings store, the web action
 * handler and the tracking cache, and registers the download receiver. The getters return null
 * until init has run. tryStart and getStatistics each fire a one-time request, but only once init
 * has supplied the loader or queue they need.
 */
package com.meizu.advertise.plugin.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.meizu.advertise.api.DownloadReceiver;
import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.action.ActionHandler;
import com.meizu.advertise.plugin.action.browser.WebSurfingHandler;
import com.meizu.advertise.plugin.cache.AdLoader;
import com.meizu.advertise.plugin.cache.impl.AdLoaderImpl;
import com.meizu.advertise.plugin.cache.impl.DiskAdCache;
import com.meizu.advertise.plugin.image.ImageLoader;
import com.meizu.advertise.plugin.image.impl.ImageLoaderImpl;
import com.meizu.advertise.plugin.settings.SplashSettings;
import com.meizu.advertise.plugin.settings.impl.FetchConfigRequest;
import com.meizu.advertise.plugin.settings.impl.SplashSettingsStore;
import com.meizu.advertise.plugin.track.TrackingCallback;
import com.meizu.advertise.plugin.track.cache.AdTrackCache;

public class AdSdk {

    private static Context context;

    private static RequestQueue requestQueue;

    private static AdLoader adLoader;
    private static ImageLoader imageLoader;
    private static SplashSettings splashSettings;
    private static TrackingCallback trackingCallback;

    private static String appId;
    private static String appSecret;
    private static String appChannel;
    private static boolean debugEnabled;
    /**
     * Set only by a tryStart call that actually issued a load; it stays false when the loader was
     * missing, so a later call can still try.
     */
    private static boolean adRequested;

    private static ActionHandler actionHandler;
    /**
     * Set only once a config request has really been enqueued; before init it stays false and the
     * fetch is retried on the next getStatistics.
     */
    private static boolean configRequested;

    /**
     * Construction order matters: imageLoader needs requestQueue, DiskAdCache needs imageLoader,
     * and AdLoaderImpl needs both the queue and the cache. Calling init again replaces every
     * service but leaves adRequested and configRequested untouched.
     */
    public static void init(Context context) {
        AdSdk.context = context;
        AdSdk.requestQueue = Volley.newRequestQueue(context);
        AdSdk.imageLoader = new ImageLoaderImpl(requestQueue);

        DiskAdCache adCache = new DiskAdCache(context, imageLoader);
        adLoader = new AdLoaderImpl(context, requestQueue, adCache);
        splashSettings = new SplashSettingsStore(context);
        actionHandler = new WebSurfingHandler(context);
        trackingCallback = new AdTrackCache(context);
        DownloadReceiver.register(context);

        Logger.info("init");
    }

    public static Context getContext() {
        return context;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static AdLoader getAdLoader() {
        return adLoader;
    }

    public static void setAppId(String appId) {
        AdSdk.appId = appId;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static String getAppChannel() {
        return appChannel;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        AdSdk.debugEnabled = debugEnabled;
    }

    /**
     * Returns true only on the call that really issues loadAd(null, null). It returns false if a
     * load was already requested, or if init has not run because adLoader is still null.
     */
    public static boolean tryStart() {

        if (adRequested) {
            return false;
        }

        if (adLoader != null) {
            adLoader.loadAd(null, null);
            adRequested = true;
            return true;
        }

        return false;

    }

    public static ActionHandler getActionHandler() {
        return actionHandler;
    }
    public static TrackingCallback getTrackingCallback() {
        return trackingCallback;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Returns the splash settings at once; the config fetch enqueued on the first call after init
     * is not awaited, so the returned settings may not reflect it yet.
     */
    public static SplashSettings getStatistics() {
        ensureConfigRequested();
        return splashSettings;
    }

    private static void ensureConfigRequested() {

        if(configRequested) {
            return;
        }

        if(requestQueue != null) {
            FetchConfigRequest request = new FetchConfigRequest();
            requestQueue.add(request);
            configRequested = true;
        }

    }

}
