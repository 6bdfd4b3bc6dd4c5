/*
 * Shows an interstitial ad in a Dialog built from a layout resource, holding the ad's images in a
 * ViewFlipper. renderAdData checks the style type, validates the image list, then starts one image
 * load per URL. Each successful bitmap lazily creates the dialog, adds an image view to the
 * flipper and reports to onImageLoaded. The first success signals readiness, a second starts
 * flipping, and all-failed raises an error. onClick2 shows the dialog only once it exists.
 * onDismiss, reached from the back key or the label's close control, hides it, cancels loads and
 * ends the ad.
 */
package com.meizu.advertise.plugin.api.adview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.resource.ResourceHelper;
import com.meizu.advertise.plugin.api.AdActionListener;
import com.meizu.advertise.plugin.api.AdCloseListener;
import com.meizu.advertise.plugin.api.AdEventListener;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.MaterialValidator;
import com.meizu.advertise.plugin.exception.DataException;
import com.meizu.advertise.plugin.image.ImageLoadListener;
import com.meizu.advertise.plugin.view.element.AdLabelLayout;
import com.meizu.advertise.plugin.views.RatioRoundCornerImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 插屏广告view，用法类似{@link android.app.Dialog}
 * <pre>
 *     {@code
 *
 *        InterstitialAdView adView = new InterstitialAdView(activity, container, "mzid", listener);
 *        ...
 *        //广告加载成功后，进行展示广告
 *        adView.onClick2();
 *        ...
 *        //关闭广告并释放资源
 *        adView.onDismiss();
 *     }
 * </pre>
 */
public class InterstitialAdView extends AdViewBase implements DialogInterface.OnKeyListener, View.OnClickListener,
        AdActionListener {
    private Dialog dialog;
    private ViewFlipper flipper;
    /**
     * Counters for the current ad: images requested, callbacks received (success or failure), and
     * successes.
     */
    private int imageCount, loadedCount, successCount;

    public InterstitialAdView(Activity activity, ViewGroup container, String mzid, AdEventListener listener) {
        super(activity, container, mzid, listener);
    }

    public InterstitialAdView(Activity activity, ViewGroup container, AdData adData, AdEventListener listener) {
        super(activity, container, adData, listener);
    }

    @Override
    protected void renderAdData(AdData adData) throws Exception {
        if (Mzsdk.MaterialMeta.StyleType.INTERSTITIAL_IMAGE_VALUE != adData.getStyleType()) {
            throw new DataException("style type error: except Interstitial, but "
                    + Mzsdk.MaterialMeta.StyleType.valueOf(adData.getStyleType()));
        }
        List<String> images = adData.getImageSrcs();
        MaterialValidator.validateImage(images);
        onAdStart();
        // imageCount must be set before loads start, because onImageLoaded compares it with
        // loadedCount.
        imageCount = images.size();
        for (String img : images) {
            loadImage(img, new InterstitialImageCallback(this, adData));
        }
    }

    @Override
    public void onClick2() {
        // The dialog only exists after the first image has loaded, so calling this earlier, or
        // while the dialog is already showing, only logs a warning.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            onShow();
        } else {
            Logger.warn("invoke show method before load success");
        }
    }

    @Override
    public void onDismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Cancels pending ad and image loads before onAdEnd closes the ad and notifies the
        // listener. This runs even if the dialog was not showing.
        onPause();
        onAdEnd();
    }

    protected void onImageLoaded(boolean success) {
        loadedCount++;
        if (success) {
            successCount++;
            // Example with three URLs: the first success calls onAdReady, the second starts the
            // flipper cycling, and the third only adds another page.
            if (successCount == 1) {
                onAdReady();
            } else if (successCount == 2) {
                flipper.startFlipping();
            }
        }

        // Checked on every callback. With three URLs that all fail, the third failure brings
        // loadedCount to 3 with successCount 0 and reports the error once. A single success
        // suppresses it.
        if (loadedCount == imageCount && successCount == 0) {
            onError(-1, new Exception("load all image fail"));
        }
    }

    protected void inflateDialog(AdData adData) {
        // Built only on the first successful bitmap; later bitmaps reuse the same dialog and
        // flipper.
        if (dialog == null) {
            dialog = new Dialog(getContext(), ResourceHelper.getStyleId(getContext(), "MzAdDialog"));
            View view = LayoutInflater.from(getContext()).inflate(
                    ResourceHelper.getLayout(getContext(), "mz_ad_interstitial_dialog"), null);
            flipper = (ViewFlipper) view.findViewById(ResourceHelper.getId(getContext(), "mz_ad_flipper"));
            flipper.setOnClickListener(this);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setContentView(view, params);
            dialog.setOnKeyListener(this);

            AdLabelLayout labelLayout = (AdLabelLayout) view.findViewById(ResourceHelper.getId(getContext(), "mz_ad_label_view"));
            labelLayout.bind(adData);
            labelLayout.setOnCloseListener(new AdCloseListener() {
                @Override
                public void onClose() {
                    onDismiss();
                }
            });
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back dismisses the ad and consumes the key. Other keys return false so the dialog
        // handles them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onDismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only taps on the flipper count. They route to onResume, which calls handleClick on the
        // ad data and pause on the listener.
        if (v.getId() == ResourceHelper.getId(getContext(), "mz_ad_flipper")) {
            onResume();
        }
    }

    static class InterstitialImageCallback implements ImageLoadListener {
        /**
         * A weak reference, so a pending image load does not keep the view alive. Late results are
         * dropped with a warning.
         */
        private WeakReference<InterstitialAdView> interstitialRef;
        private AdData data;

        public InterstitialImageCallback(InterstitialAdView interstitial, AdData data) {
            interstitialRef = new WeakReference<>(interstitial);
            this.data = data;
        }

        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            InterstitialAdView interstitial = interstitialRef.get();
            if (interstitial == null) {
                Logger.warn("load image success after interstitial recycle");
                return;
            }

            Logger.log("load image success");
            // inflateDialog must run before flipper is read, since flipper is null until the first
            // success creates it.
            interstitial.inflateDialog(data);
            Context context = interstitial.getContext();
            ViewFlipper flipper = interstitial.flipper;
            RatioRoundCornerImageView imageView = new RatioRoundCornerImageView(context);
            imageView.setImageSize(bitmap.getWidth(), bitmap.getHeight());
            imageView.setImageBitmap(bitmap);
            flipper.addView(imageView);
            interstitial.onImageLoaded(true);
        }

        @Override
        public void onLoadFailed(String url, int failReason, Exception e) {
            InterstitialAdView interstitial = interstitialRef.get();
            if (interstitial == null) {
                Logger.warn("load image fail after interstitial recycle");
                return;
            }

            Logger.log("load image fail", e);
            interstitial.onImageLoaded(false);
        }
    }
}
