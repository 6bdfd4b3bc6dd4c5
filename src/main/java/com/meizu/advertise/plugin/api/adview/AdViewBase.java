/*
 * Loads one ad into a view container, either from ad data handed to the constructor or by
 * requesting it by mzid through the SDK loader. It then hands the ad to the subclass's
 * renderAdData and binds it to a VisibilityTracker for exposure reporting. Both constructors build
 * the tracker on the container and call startLoad, so results arrive through onAdLoaded or
 * onError. Subclasses load images through loadImage, and onPause cancels both the ad request and
 * those image tasks. The AdEventListener is optional: every call to it is guarded by a null check.
 */
package com.meizu.advertise.plugin.api.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.AdEventListener;
import com.meizu.advertise.plugin.api.AdExposure;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.AdViewLifecycle;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.AdLoadListener;
import com.meizu.advertise.plugin.cache.CancelHandle;
import com.meizu.advertise.plugin.image.ImageLoadListener;
import com.meizu.advertise.plugin.image.ImageTask;

import java.util.ArrayList;
import java.util.List;

/**
 * adview父类，提供以下功能：
 * <ol>
 *     <li> 加载广告 </li>
 *     <li> 绘制广告 </li>
 *     <li> 广告必定出现则上报 </li>
 * </ol>
 *
 * 子类只需要完成以下功能：
 * <ol>
 *     <li> 绘制广告UI </li>
 * </ol>
 */
public abstract class AdViewBase implements AdViewLifecycle, AdLoadListener {
    private Context context;
    private ViewGroup container;
    protected AdData adData;
    private String mzid;
    private AdExposure exposure;
    protected AdEventListener listener;
    /**
     * Image tasks started by loadImage. The list is created lazily and dropped to null once
     * onPause cancels them.
     */
    private List<ImageTask> pendingLoads;
    /**
     * Handle of the mzid request, kept only so onPause can cancel it. It is null when data was
     * passed in, or after a cancel.
     */
    private CancelHandle loader;

    /**
     * 用于用户手动传广告时的构造函数，不进行广告网络是请求，而是采用用户直接传入参数这种方式。
     */
    public AdViewBase(Context context, ViewGroup holder, AdData data, AdEventListener listener) {
        this.context = context;
        container = holder;
        adData = data;
        this.listener = listener;

        VisibilityTracker tracker = new VisibilityTracker(holder);
        tracker.setShowListener(listener);
        exposure = tracker;

        startLoad();
    }

    /**
     * 用于自动请求广告的构造函数。
     */
    public AdViewBase(Context context, ViewGroup holder, String mzid, AdEventListener listener) {
        this.context = context;
        container = holder;
        this.mzid = mzid;
        this.listener = listener;

        VisibilityTracker tracker = new VisibilityTracker(holder);
        tracker.setShowListener(listener);
        exposure = tracker;

        startLoad();
    }

    protected void startLoad() {
        if (adData != null) {
            // Posting instead of calling directly means that, when constructed on the main thread,
            // rendering runs after the constructor returns. Fields set by subclass constructors,
            // such as SplashAdView's config, are therefore already in place.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onAdLoaded(adData);
                }
            });
        } else if (!TextUtils.isEmpty(mzid)) {
            loader = AdSdk.getAdLoader().loadAd(mzid, this);
        } else {
            // With neither data nor an mzid, the failure is reported asynchronously with code -1,
            // so the listener title becomes the exception message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onError(-1, new Exception("mzid is null"));
                }
            });
        }
    }

    @Override
    public void onAttach() {
        exposure.startTracking();
    }

    @Override
    public void onDetach() {
        exposure.stopTracking();
    }

    public Context getContext() {
        return context;
    }

    public ViewGroup getContainer() {
        return container;
    }

    protected void onShow() {
        exposure.reportExposure();
    }

    @Override
    public void onPause() {
        // Cancelling and then nulling makes repeated onPause calls harmless, and a later loadImage
        // starts a fresh list.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }

        if (pendingLoads != null) {
            for (ImageTask task : pendingLoads) {
                task.cancel();
            }
            pendingLoads = null;
        }
    }

    @Override
    public void onResume() {
        if (adData != null) {
            adData.handleClick();
        }
        if (listener != null) {
            listener.pause();
        }
    }

    @Override
    public void onAdLoaded(AdData data) {
        try {
            // Order matters: the subclass renders first, and the tracker is bound only if
            // rendering did not throw.
            adData = data;
            renderAdData(adData);
            exposure.bindAd(adData);
        } catch (Exception e) {
            Logger.log("bind data exception", e);
            adData = null;
            onError(-1, e);
        }
    }

    protected abstract void renderAdData(AdData adData) throws Exception;

    /**
     * 异步加载图片
     *
     * @param url url
     */
    protected void loadImage(String url, ImageLoadListener listener) {
        if (pendingLoads == null) {
            pendingLoads = new ArrayList<>();
        }
        // Every task is kept so that onPause can cancel it.
        ImageTask task = AdSdk.getImageLoader().startLoad(url, listener);
        pendingLoads.add(task);
    }

    /**
     * 广告开始渲染
     */
    protected void onAdStart() {
        if (listener != null) {
            listener.start();
        }
    }

    /**
     * 广告资源加载完毕
     */
    protected void onAdReady() {
        if (listener != null) {
            listener.stop();
        }
    }

    @Override
    public void onLoadTime(long loadTimeMs) {
        if (listener != null) {
            listener.setDuration(loadTimeMs);
        }
    }

    @Override
    public void onError(int code, Exception e) {
        if (listener != null) {
            // Code -1 marks errors raised here, whose message is shown as is. Any other code comes
            // from the loader and is shown as a status code.
            if (code == -1) {
                listener.setTitle(e.getMessage());
            } else {
                listener.setTitle("load ad fail: statusCode = " + code);
            }
        }
    }

    /**
     * 广告结束
     */
    protected void onAdEnd() {
        if (adData != null) {
            adData.onClose();
        }

        if (listener != null) {
            listener.resume();
        }
    }

    @Override
    public int getWidth() {
        return adData != null ? adData.getStyleType() : 0;
    }

    @Override
    public int getHeight() {
        return adData != null ? adData.getInteractionType() : 0;
    }
}
