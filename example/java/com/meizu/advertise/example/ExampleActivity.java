/*
 * Shows one ad of each of four view types stacked in a vertical LinearLayout. Each view gets its
 * own FrameLayout slot, its ad id and a Listener that records every callback in the public events
 * list and on standard output. The activity's resume, pause and destroy drive the views' onAttach,
 * onDetach and onPause in turn. The interstitial's listener calls onClick2 once its stop has been
 * logged, and ExampleLauncher reads events and the slots by position.
 */
package com.meizu.advertise.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.meizu.advertise.plugin.api.AdEventListener;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.AdViewLifecycle;
import com.meizu.advertise.plugin.api.adview.BannerAdView;
import com.meizu.advertise.plugin.api.adview.InterstitialAdView;
import com.meizu.advertise.plugin.api.adview.SingleAdView;
import com.meizu.advertise.plugin.api.adview.SplashAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host app's screen: one ad of each view type, by its ad id.
 */
public class ExampleActivity extends Activity {
    /** every listener call, as "[view] call", in order */
    public final List<String> events = new ArrayList<>();
    /**
     * Holds all four views in the order they are placed on screen, and each lifecycle loop walks
     * them in that order.
     */
    private final List<AdViewLifecycle> adViews = new ArrayList<>();
    private InterstitialAdView interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised and given its app id before any ad view is constructed.
        AdSdk.init(this);
        AdSdk.setAppId("example-app");

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        setContentView(screen);

        // Each slot() call appends a new FrameLayout, so the slots end up top to bottom as single,
        // banner, splash, interstitial, which is the child order ExampleLauncher's VIEWS assumes.
        adViews.add(new SingleAdView(this, slot(screen), "single-title-image", new Listener("SingleAdView")));
        adViews.add(new BannerAdView(this, slot(screen), "banner", new Listener("BannerAdView")));
        adViews.add(new SplashAdView(this, slot(screen), "splash", new Listener("SplashAdView")));
        interstitial = new InterstitialAdView(this, slot(screen), "interstitial", new Listener("InterstitialAdView") {
            @Override
            public void stop() {
                // super.stop() logs the call first, so the stop event is recorded before the ad is
                // shown.
                super.stop();
                // ready: show it
                interstitial.onClick2();
            }
        });
        adViews.add(interstitial);
    }

    private FrameLayout slot(LinearLayout screen) {
        FrameLayout slot = new FrameLayout(this);
        screen.addView(slot);
        return slot;
    }

    // The views' onResume is their click, which the user's tap gives; the screen's own
    // lifecycle starts and stops their exposure tracking, and its end cancels their loads.
    @Override
    protected void onResume() {
        super.onResume();
        for (AdViewLifecycle view : adViews) {
            view.onAttach();
        }
    }

    @Override
    protected void onPause() {
        for (AdViewLifecycle view : adViews) {
            view.onDetach();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The interstitial is dismissed before the loop that pauses all four views, itself
        // included.
        interstitial.onDismiss();
        for (AdViewLifecycle view : adViews) {
            view.onPause();
        }
        super.onDestroy();
    }

    class Listener implements AdEventListener {
        private final String view;

        Listener(String view) {
            this.view = view;
        }

        private void log(String call) {
            // Each entry reads like "[SplashAdView] stop", and ExampleLauncher.loaded matches
            // these exact prefixes, so the format must stay in step with it.
            events.add("[" + view + "] " + call);
            System.out.println("[" + view + "] " + call);
        }

        @Override public void onShown() { log("onShown"); }
        @Override public void start() { log("start"); }
        @Override public void stop() { log("stop"); }
        @Override public void setDuration(long duration) { log("setDuration " + duration); }
        @Override public void setTitle(String title) { log("setTitle " + title); }
        @Override public void pause() { log("pause"); }
        @Override public void resume() { log("resume"); }
    }
}
