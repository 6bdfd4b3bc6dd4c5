/*
 * Renders a banner ad as a ViewFlipper of images. renderAdData checks the style and image list,
 * calls onAdStart, and starts one asynchronous load per image source. Each successful load
 * inflates the banner layout if needed, adds an image to the flipper and reports to onImageResult.
 * That method counts results: the first success makes the ad ready, the second starts flipping,
 * and an all-failed batch reports an error. Closing from the label removes or hides the container
 * and ends the ad. Load listeners hold the view weakly, so callbacks that arrive after it is
 * collected are only logged.
 */
package com.meizu.advertise.plugin.api.adview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ViewFlipper;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.AdCloseListener;
import com.meizu.advertise.plugin.api.AdEventListener;
import com.meizu.advertise.plugin.api.AdViewContainer;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.MaterialValidator;
import com.meizu.advertise.plugin.exception.DataException;
import com.meizu.advertise.plugin.image.ImageLoadListener;
import com.meizu.advertise.plugin.view.element.AdLabelLayout;
import com.meizu.advertise.plugin.views.RatioRoundCornerImageView;
import com.meizu.advertise.resource.ResourceHelper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * wrapper banner view
 */

public class BannerAdView extends AdViewBase implements AdViewContainer {

    /**
     * Stays null until the first image loads successfully and addBannerView inflates the layout.
     */
    private ViewFlipper flipper;

    /**
     * Number of image loads issued. loadedCount counts callbacks of either outcome, and
     * successCount counts only the loads that succeeded.
     */
    private int adCount;

    private int loadedCount;

    private int successCount;

    public BannerAdView(Context context, ViewGroup container, String placementId, AdEventListener eventListener) {
        super(context, container, placementId, eventListener);
    }

    public BannerAdView(Context context, ViewGroup container, AdData adData, AdEventListener eventListener) {
        super(context, container, adData, eventListener);
    }

    @Override
    protected void renderAdData(final AdData adData) throws Exception {

        // Any style other than the banner image is rejected with a DataException before anything
        // is shown or loaded.
        if (Mzsdk.MaterialMeta.StyleType.BANNER_IMAGE_VALUE != adData.getStyleType()) {
            throw new DataException("style type error: except BannerView, but " + Mzsdk.MaterialMeta.StyleType.valueOf(adData.getStyleType()));
        }

        List<String> imageSrcs = adData.getImageSrcs();
        MaterialValidator.validateImage(imageSrcs);

        onAdStart();

        // Set before any load is issued, so the all-failed check in onImageResult compares against
        // the full number of images.
        adCount = imageSrcs.size();
        for (String src : imageSrcs) {
            loadImage(src, new BannerImageLoadListener(this, adData));
        }


    }

    /**
     * Example with three images that report fail, ok, ok: after the first callback loaded=1 and
     * success=0; after the second loaded=2 and success=1, which calls onAdReady; after the third
     * loaded=3 and success=2, which starts flipping. If all three fail, the third callback sees
     * loaded==adCount and success==0 and calls onError once.
     */
    protected void onImageResult(boolean isResultOk) {
        loadedCount++;

        if (isResultOk) {
            successCount++;
            if (successCount == 1) {
                onAdReady();
            } else if (successCount == 2) {
                // When this runs, two images are already in the flipper, because onBitmapLoaded
                // adds the view before reporting success.
                flipper.startFlipping();
            }
        }

        if (loadedCount == adCount && successCount == 0) {
            onError(-1, new Exception("load all image fail"));
        }

    }

    /**
     * Inflates into the container only on the first call; later calls return at once. So the label
     * is bound and the close listener set just once, using the first adData.
     */
    protected void addBannerView(final AdData adData) {
        if (flipper == null) {
            ViewGroup parent = getContainer();
            LayoutInflater.from(getContext()).inflate(ResourceHelper.getLayout(getContext(), "mz_ad_banner"), parent, true);
            flipper = (ViewFlipper) parent.findViewById(ResourceHelper.getId(getContext(), "mz_ad_flipper"));
            // set label layout
            AdLabelLayout labelLayout = (AdLabelLayout) parent.findViewById(ResourceHelper.getId(getContext(), "mz_ad_label_view"));
            labelLayout.bind(adData);

            labelLayout.setOnCloseListener(new AdCloseListener() {
                @Override
                public void onClose() {
                    hideBanner();
                }
            });
        }
    }

    /**
     * An attached container is removed from its parent; a detached one is set to GONE. onAdEnd
     * fires in both branches, but a second close on a detached container that is already GONE
     * fires nothing.
     */
    protected void hideBanner() {

        ViewGroup container = getContainer();

        ViewParent parent = container.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(container);
            onAdEnd();
        } else if (container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
            onAdEnd();
        }

    }

    /**
     * Holds the banner weakly so that pending image loads do not keep the view alive.
     */
    static class BannerImageLoadListener implements ImageLoadListener {

        private WeakReference<BannerAdView> bannerView;

        private AdData adData;

        public BannerImageLoadListener(BannerAdView bannerView, AdData adData) {
            this.bannerView = new WeakReference<>(bannerView);
            this.adData = adData;
        }

        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            BannerAdView adView = bannerView.get();
            if (adView == null) {
                Logger.warn("load image success after bannerView recycle");
            } else {

                Logger.info("load image success");

                // Must come before reading adView.flipper, because the flipper only exists once
                // addBannerView has inflated the layout.
                adView.addBannerView(adData);

                Context context = adView.getContext();
                ViewFlipper flipper = adView.flipper;

                RatioRoundCornerImageView imageView = new RatioRoundCornerImageView(context);
                imageView.setImageSize(bitmap.getWidth(), bitmap.getHeight());
                imageView.setImageBitmap(bitmap);
                flipper.addView(imageView);
                adView.onImageResult(true);
            }
        }

        @Override
        public void onLoadFailed(String url, int errorCode, Exception exception) {
            BannerAdView adView = bannerView.get();
            if (adView == null) {
                Logger.warn("load image fail after bannerView recycle");
            } else {
                Logger.error("load image fail", exception);
                adView.onImageResult(false);
            }
        }

    }

}
