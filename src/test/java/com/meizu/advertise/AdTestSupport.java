/*
 * Gives the Robolectric tests their shared fixtures: one AdPlatformStub serving the stubs/sample
 * directory, a routine that resets the SDK's static state and calls AdSdk.init, helpers that poll
 * the main looper or wait on AdHandler's work thread, builders for ad protobufs, and a Recorder
 * that logs listener calls as strings. initSdk is meant to run before each test, because the SDK
 * keeps static flags and caches that outlive a test. It drains earlier work first, so late answers
 * from a finished test land before the server's record lists are cleared.
 */
package com.meizu.advertise;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.meizu.advertise.api.AdHandler;
import com.meizu.advertise.api.WebHandler;
import com.meizu.advertise.plugin.api.AdEventListener;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.AdLoadListener;
import com.meizu.advertise.plugin.cache.impl.AdDataImpl;
import com.meizu.advertise.plugin.location.LocationHelper;
import com.meizu.advertise.stub.AdPlatformStub;

import com.google.protobuf.ByteString;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in server with its sample data (started once), a fresh AdSdk,
 * and waiting for the library's threads.
 */
public final class AdTestSupport {
    /**
     * Created when the class is first used and shared by every test after that, so its record
     * lists build up across tests unless initSdk clears them.
     */
    public static final AdPlatformStub STUB = startStub();

    private static AdPlatformStub startStub() {
        try {
            // When the basedir system property is set, the sample directory sits under it;
            // otherwise it sits under the working directory.
            AdPlatformStub stub = new AdPlatformStub(new File(System.getProperty("basedir", "."), "stubs/sample"));
            stub.start();
            return stub;
        } catch (Exception e) {
            // Wrapped unchecked because a static initialiser cannot throw a checked exception; the
            // failure then shows up as an ExceptionInInitializerError the first time the class is
            // used.
            throw new IllegalStateException(e);
        }
    }

    /** A fresh AdSdk on the test's application, on Wi-Fi, with the stand-in's records cleared. */
    public static Application initSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what an earlier test left in flight lands before the records are cleared
        settle();
        // Queues a no-op behind whatever is already on the work thread, so earlier work is done
        // before the static fields below are reset.
        awaitWorkThread();
        // These are private static flags on AdSdk, set back to false by reflection so no earlier
        // test's state carries over; if a field is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails in setUp.
        for (String name : new String[]{"adRequested", "configRequested"}) {
            setStatic(AdSdk.class, name, false);
        }
        setStatic(LocationHelper.class, "lastUpdateTime", 0L);
        ((Map<?, ?>) getStatic(WebHandler.class, "sMap")).clear();
        ((List<?>) getStatic(WebHandler.class, "sWebViews")).clear();
        STUB.setRefuseTracking(false);
        STUB.queries.clear();
        STUB.trackings.clear();
        STUB.pings.clear();
        // Set before init, so whatever init checks already sees a connected Wi-Fi network.
        setNetwork(app, ConnectivityManager.TYPE_WIFI);
        AdSdk.init(app);
        // Lets the work queued by init finish before the test body starts.
        awaitWorkThread();
        return app;
    }

    /**
     * Replaces the active network Robolectric reports with a connected one of the given
     * ConnectivityManager type, e.g. TYPE_WIFI or TYPE_MOBILE.
     */
    public static void setNetwork(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, as the library's answers arrive there. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Makes at most 1000 rounds of idling plus a 10 ms sleep, so the wait lasts about ten
        // seconds, plus idling time, before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Runs everything due on the main looper now; the sleep after it gives background
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting");
    }

    /** Lets the network answer whatever is in flight, running the main looper meanwhile. */
    public static void settle() throws InterruptedException {
        // Runs a fixed 30 rounds, about 300 ms of sleeping, with no condition, so late answers are
        // only likely to have arrived, not certain.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Returns once the tasks queued before it have run, provided the work thread runs its tasks in
     * order; after five seconds it returns anyway, and the await's result is not checked.
     */
    public static void awaitWorkThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AdHandler.runOnWorkThread(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Collects, in arrival order, the track types received for one mzid.
     */
    public static List<Mzsdk.AdTracking.TrackType> trackings(String mzid) {
        List<Mzsdk.AdTracking.TrackType> types = new ArrayList<>();
        // Holds the list's monitor while iterating, so an add made under the same monitor cannot
        // interleave with the loop.
        synchronized (STUB.trackings) {
            for (Mzsdk.AdTracking tracking : STUB.trackings) {
                if (tracking.getMzid().equals(mzid)) {
                    types.add(tracking.getTrackType());
                }
            }
        }
        return types;
    }

    /** An ad as the server sends it, for the rules that need data other than the sample's. */
    public static Mzsdk.Ad.Builder ad(String mzid, Mzsdk.MaterialMeta.StyleType style) {
        // The expiry is an int of epoch seconds one hour ahead, so the ad stays valid during a
        // test; its single meta group has a SURFING interaction, a title, an icon, a wide image
        // and a click URL.
        return Mzsdk.Ad.newBuilder().setMzid(mzid).setAdslotId("slot").setAdKey("key")
                .setExpirationTime((int) (System.currentTimeMillis() / 1000) + 3600)
                .addMetaGroup(Mzsdk.MaterialMeta.newBuilder().setStyleType(style)
                        .setInteractionType(Mzsdk.MaterialMeta.InteractionType.SURFING)
                        .setTitle(ByteString.copyFromUtf8("title"))
                        .addIconSrc("https://cdn.example/icon.png")
                        .addImageSrc("https://cdn.example/image-wide.png")
                        .setClickUrl("https://cdn.example/landing.html"));
    }

    public static AdDataImpl adData(Mzsdk.Ad.Builder ad) throws Exception {
        // Wraps the ad in a response whose only set field is the request id "request".
        return new AdDataImpl(Mzsdk.AdResponse.newBuilder().setRequestId("request").build(), ad.build());
    }

    /** Records what an AdLoadListener or AdEventListener is told, by the listener's own names. */
    public static class Recorder implements AdLoadListener, AdEventListener {
        /**
         * Holds the call names in the order received, with arguments appended, e.g. "onLoadTime
         * 12" or "setTitle " plus a message; tests match on these exact strings.
         */
        public final List<String> calls = new ArrayList<>();
        /**
         * Holds the last data passed to onAdLoaded and stays null until that call.
         */
        public AdData data;

        @Override public void onAdLoaded(AdData data) { this.data = data; calls.add("onAdLoaded"); }
        @Override public void onLoadTime(long loadTime) { calls.add("onLoadTime " + loadTime); }
        /**
         * Reads the cause's message, so this callback expects a non-null cause.
         */
        @Override public void onError(int errorCode, Exception cause) { calls.add("onError " + errorCode + " " + cause.getMessage()); }
        @Override public void onShown() { calls.add("onShown"); }
        @Override public void start() { calls.add("start"); }
        @Override public void stop() { calls.add("stop"); }
        @Override public void setDuration(long duration) { calls.add("setDuration " + duration); }
        @Override public void setTitle(String title) { calls.add("setTitle " + title); }
        @Override public void pause() { calls.add("pause"); }
        @Override public void resume() { calls.add("resume"); }
    }

    /**
     * field.get(null) works here only because the field is static.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * The value is unboxed to the field's primitive type, e.g. Boolean false for a boolean field
     * or Long 0L for a long field; a value of another type makes Field.set throw
     * IllegalArgumentException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
