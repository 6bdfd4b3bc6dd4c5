/*
 * Reports an ad's exposure the first time its view has any visible part on screen. After the ad is
 * bound or tracking starts, the view's ViewTreeObserver layout and scroll callbacks re-run the
 * visibility check. A successful check marks the AdData exposed, notifies the show listener and
 * removes both observers. The exposure flag of the bound AdData keeps later callbacks and calls
 * from reporting again.
 */
package com.meizu.advertise.plugin.api.adview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.meizu.advertise.plugin.api.AdExposure;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.AdShowListener;
import com.meizu.advertise.plugin.cache.AdData;

public class VisibilityTracker implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener, AdExposure {

    private View view;

    private Rect visibleRect;

    private AdData adData;

    private AdShowListener showListener;

    /**
     * Reads the display through AdSdk.getContext(), so AdSdk.init must have run first or this
     * throws NullPointerException.
     */
    public VisibilityTracker(View view) {

        this.view = view;

        WindowManager wm = (WindowManager) AdSdk.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // getLocalVisibleRect overwrites this rect on every check; the screen size is only its
        // starting value.
        visibleRect = new Rect(0, 0, point.x, point.y);
    }

    public void setShowListener(AdShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void bindAd(AdData adData) {

        // Observers are added only when a non-null ad that is not equal to the current one is
        // bound; rebinding the same ad adds nothing.
        if (adData != null && !adData.equals(this.adData) && view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
            view.getViewTreeObserver().addOnScrollChangedListener(this);
        }

        this.adData = adData;

        // Checks at once, so a view that is already on screen is reported without waiting for a
        // layout or scroll event.
        if (isVisibleOnScreen()) {
            reportExposure();
        }

    }

    @Override
    public void startTracking() {
        // After an exposure, isVisibleOnScreen returns false, so the observers added below trigger
        // no further report for the same ad.
        if (isVisibleOnScreen()) {
            reportExposure();
        }
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
            view.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }


    @Override
    public void stopTracking() {
        if (view != null) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            view.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        if (isVisibleOnScreen()) {
            reportExposure();
        }
    }


    @Override
    public void onScrollChanged() {
        if (isVisibleOnScreen()) {
            reportExposure();
        }
    }

    /**
     * getLocalVisibleRect returns false when the view is entirely clipped or off screen, so any
     * visible part counts.
     */
    private boolean isVisibleOnScreen() {
        return adData != null && !adData.isExposed() && view != null && view.getLocalVisibleRect(visibleRect);
    }

    /**
     * Can be called directly, without the visibility check; it skips ads that already report being
     * exposed.
     */
    @Override
    public void reportExposure() {

        if (adData != null && !adData.isExposed()) {
            adData.onExposed();
            if (showListener != null) {
                showListener.onShown();
            }
            stopTracking();
        }

    }

}
