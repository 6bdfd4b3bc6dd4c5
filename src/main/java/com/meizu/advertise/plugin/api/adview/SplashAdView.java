/*
 * Shows a splash ad inside the given container, cycling through up to a configured number of
 * images and ending after a configured delay per shown image. renderAdData checks the style type,
 * then loads the first splashCount images. Each success inflates the splash layout once, adds a
 * full-size image and bumps pendingFlips. The first success posts a SplashFlipTask which, every
 * delayMs, uses up one pending flip: it shows the next image while any remain and calls finish
 * when none do. The skip button, or onResume, ends the ad early through onClick, and the finished
 * flag lets only the first ending run.
 */
package com.meizu.advertise.plugin.api.adview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.resource.ResourceHelper;
import com.meizu.advertise.plugin.api.AdEventListener;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.AdViewState;
import com.meizu.advertise.plugin.settings.SplashSettings;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.MaterialValidator;
import com.meizu.advertise.plugin.exception.DataException;
import com.meizu.advertise.plugin.image.ImageLoadListener;
import com.meizu.advertise.plugin.api.Mzsdk;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 开屏广告view
 *
 */
public class SplashAdView extends AdViewBase implements View.OnClickListener, AdViewState {
    private ViewFlipper flipper;
    private int imageCount, loadedCount, successCount;
    /**
     * Successful images not yet used up by the flip task. It rises by one per success and falls by
     * one per task run.
     */
    private int pendingFlips;
    /**
     * Milliseconds each image stays up, read from SplashSettings by readConfig.
     */
    private long delayMs;
    /**
     * Maximum number of images to load, also from SplashSettings.
     */
    private int splashCount;
    private SplashFlipTask flipTask;
    /**
     * Set by whichever of finish or onClick runs first, and the other then does nothing. So once
     * finish has run, a skip click does not reach onAdEnd.
     */
    private boolean finished;
    private Handler handler;

    public SplashAdView(Context context, ViewGroup container, String mzid, AdEventListener listener) {
        super(context, container, mzid, listener);
        readConfig();
    }

    protected void readConfig() {
        SplashSettings settings = AdSdk.getStatistics();
        delayMs = settings.getSplashTime();
        splashCount = settings.getSplashCount();
    }

    public SplashAdView(Context context, ViewGroup container, AdData adData, AdEventListener listener) {
        super(context, container, adData, listener);
        readConfig();
    }

    /**
     * Only style type 12 is accepted. At most splashCount images are loaded; with splashCount of 2
     * and 5 image URLs, only the first 2 load, so imageCount is 2.
     */
    @Override
    protected void renderAdData(AdData adData) throws Exception {
        if (Mzsdk.MaterialMeta.StyleType.SPLASH_IMAGE_VALUE != adData.getStyleType()) {
            throw new DataException("style type error: except SplashAd, but "
                    + Mzsdk.MaterialMeta.StyleType.valueOf(adData.getStyleType()));
        }

        List<String> images = adData.getImageSrcs();
        MaterialValidator.validateImage(images);
        onAdStart();
        imageCount = Math.min(splashCount, images.size());

        for (int i = 0; i < imageCount; i++) {// use the first N images
            String image = images.get(i);
            loadImage(image, new SplashImageCallback(this, adData));
        }
    }

    @Override
    public void onResume() {
        // remove the pending flip task
        if (handler != null && flipTask != null) {
            handler.removeCallbacks(flipTask);
            flipTask = null;
            handler = null;
        }

        if (listener != null) {
            listener.pause();
        }

        // v is not read, so null is accepted here. This ends the ad through onAdEnd unless it has
        // already finished.
        onClick(null);
        if (adData != null) {
            adData.handleClick();
        }
    }

    protected void inflateSplash(AdData data) {
        if (flipper == null) {
            ViewGroup container = getContainer();
            // Inflated straight into the container with attach set to true, so the views are
            // looked up on the container itself. The null-flipper check limits this to one
            // inflation.
            LayoutInflater.from(getContext()).inflate(
                    ResourceHelper.getLayout(getContext(), "mz_ad_splash"), container, true);

            flipper = (ViewFlipper) container.findViewById(ResourceHelper.getId(getContext(), "mz_ad_flipper"));

            container.findViewById(ResourceHelper.getId(getContext(), "mz_ad_skip")).setOnClickListener(this);
            TextView labelView = (TextView) container.findViewById(ResourceHelper.getId(getContext(), "mz_ad_label"));
            labelView.setText(data.getLabel());
        }
    }

    protected void onImageLoaded(boolean success) {
        loadedCount++;
        if (success) {
            successCount++;
            pendingFlips++;
            if (successCount == 1) {//first image load success
                // Handler() binds to the looper of the calling thread, which is the one delivering
                // image callbacks.
                if (handler == null) {
                    handler = new Handler();
                }

                if (flipTask == null) {
                    flipTask = new SplashFlipTask(this);
                }

                // Only the first success schedules the task; later successes just raise
                // pendingFlips, which the running task picks up. Example: if three images load
                // before the first run, pendingFlips goes 3 to 2 with showNext, then 1 with
                // showNext, then 0 and finish, taking about 3 × delayMs.
                handler.postDelayed(flipTask, delayMs);
                onAdReady();
            }
        }

        // All loads have finished with no success, so this is reported once as code -1, and no
        // flip task was ever posted.
        if (loadedCount == imageCount && successCount == 0) {//all image load fail
            onError(-1, new Exception("load all image fail"));
        }
    }

    protected void finish() {
        if (finished) {
            return;
        }
        finished = true;

        // finish only notifies the listener; unlike onAdEnd, it does not call onClose on the ad
        // data.
        if (listener != null) {
            listener.resume();
        }
    }

    @Override
    public void onClick(View v) {
        if (finished) {// ignore repeated clicks
            return;
        }
        finished = true;
        onAdEnd();
    }

    static class SplashImageCallback implements ImageLoadListener {
        private WeakReference<SplashAdView> splashRef;
        private AdData data;

        public SplashImageCallback(SplashAdView splash, AdData data) {
            splashRef = new WeakReference<>(splash);
            this.data = data;
        }

        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            SplashAdView splash = splashRef.get();
            if (splash == null) {
                Logger.warn("load image success after splashAd recycle");
                return;
            }

            Logger.log("load image success");
            splash.inflateSplash(data);
            Context context = splash.getContext();
            // inflateSplash just above guarantees that flipper is set here.
            ViewFlipper flipper = splash.flipper;
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(bitmap);
            flipper.addView(imageView);
            splash.onImageLoaded(true);
        }

        @Override
        public void onLoadFailed(String url, int failReason, Exception e) {
            SplashAdView splash = splashRef.get();
            if (splash == null) {
                Logger.warn("load image fail after splashAd recycle");
                return;
            }

            Logger.log("load image fail", e);
            splash.onImageLoaded(false);
        }
    }

    static class SplashFlipTask implements Runnable {
        /**
         * A weak reference, so the posted task does not keep the view alive. If the view is
         * collected, the cycle simply stops.
         */
        private WeakReference<SplashAdView> splashRef;

        public SplashFlipTask(SplashAdView splash) {
            splashRef = new WeakReference<>(splash);
        }

        @Override
        public void run() {
            SplashAdView splash = splashRef.get();
            if (splash == null) {
                return;
            }

            splash.pendingFlips--;
            Logger.log("pendingFlips=" + splash.pendingFlips);
            // If pendingFlips reaches 0 while other images are still loading, the ad finishes
            // without waiting for them.
            if (splash.pendingFlips > 0) {
                splash.flipper.showNext();
                splash.handler.postDelayed(this, splash.delayMs);
            } else {
                splash.finish();
            }
        }
    }
}
