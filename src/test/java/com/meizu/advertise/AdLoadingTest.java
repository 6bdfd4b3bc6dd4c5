/*
 * Robolectric tests of how ads are queried, parsed and cached, run against the shared STUB server.
 * setUp gives each test a fresh Application from initSdk, and asynchronous results are awaited
 * with idleUntil. The disk cache is checked directly through the "MZ_AD_CACHE" SharedPreferences
 * that adCache reads. The later tests drive AdQueryRequest, AdDataImpl and DiskAdCache on their
 * own.
 */
package com.meizu.advertise;

import static com.meizu.advertise.AdTestSupport.STUB;
import static com.meizu.advertise.AdTestSupport.ad;
import static com.meizu.advertise.AdTestSupport.adData;
import static com.meizu.advertise.AdTestSupport.idleUntil;
import static com.meizu.advertise.AdTestSupport.initSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.android.volley.NetworkResponse;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.impl.AdDataImpl;
import com.meizu.advertise.plugin.cache.impl.AdQueryRequest;
import com.meizu.advertise.plugin.cache.impl.DiskAdCache;
import com.meizu.advertise.plugin.exception.DataException;
import com.meizu.advertise.plugin.exception.NoAdException;
import com.meizu.advertise.stub.AdPlatformStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = initSdk();
    }

    /**
     * The same preferences file the disk cache stores ads in, keyed by mzid, so its size and keys
     * show what is on disk.
     */
    private SharedPreferences adCache() {
        return app.getSharedPreferences("MZ_AD_CACHE", Context.MODE_PRIVATE);
    }

    @Test
    public void tryStartQueriesOnceAndCachesEveryAdWithItsImages() throws Exception {
        // The first call starts the full query and returns true; a second call returns false and
        // starts nothing more, as the single recorded query shows.
        assertTrue(AdSdk.tryStart());
        assertFalse(AdSdk.tryStart());

        // Nine is the number of ads the stub's full answer leaves on disk; the two cached image
        // URLs show that images were preloaded on the test's default network.
        idleUntil(() -> adCache().getAll().size() == 9
                && AdSdk.getImageLoader().isCached("https://cdn.example/banner-2.png")
                && AdSdk.getImageLoader().isCached("https://cdn.example/icon.png"));
        assertEquals(1, STUB.queries.size());
        // With no mzid, the query asks for all the app's ads.
        assertFalse(STUB.queries.get(0).hasMzid());

        // the cached ad is served without waiting for the network
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        AdSdk.getAdLoader().loadAd("splash", recorder);
        AdTestSupport.settle();
        assertEquals("splash", recorder.data.getMzid());
        assertEquals(3, recorder.data.getImageSrcs().size());
    }

    @Test
    public void imagesArePreloadedOnlyOnAnUnmeteredNetwork() throws Exception {
        // The test relies on a mobile connection counting as metered, so ads are still cached but
        // their images are not.
        AdTestSupport.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        AdSdk.tryStart();
        idleUntil(() -> adCache().getAll().size() == 9);
        // settle lets pending work finish, so the image is absent because it was skipped, not
        // because the preload had not yet run.
        AdTestSupport.settle();
        assertFalse(AdSdk.getImageLoader().isCached("https://cdn.example/banner-1.png"));
    }

    @Test
    public void loadAdPostsTheQueryAndCachesTheOtherAds() throws Exception {
        AdSdk.setAppId("app-7");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // An enabled network provider with a last known fix is where the query's GPS comes from
        // here.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(113.9);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        // The padded id still yields the mzid "banner" in both the query and the answer, so the
        // spaces are trimmed before the request is built.
        AdSdk.getAdLoader().loadAd(" banner ", recorder);
        idleUntil(() -> recorder.data != null);

        assertEquals("banner", recorder.data.getMzid());
        Mzsdk.AdRequest query = STUB.queries.get(0);
        assertEquals("banner", query.getMzid());
        assertEquals("app-7", query.getAppId());
        assertTrue(query.hasModel());
        assertEquals(22.5, query.getGps().getLatitude(), 0);
        assertEquals(113.9, query.getGps().getLongitude(), 0);
        // the answer had only the asked ad: nothing else is cached, and the ad itself is not
        assertTrue(adCache().getAll().isEmpty());

        // a cached ad comes at once, and the refreshing query caches every ad of its answer
        AdSdk.tryStart();
        idleUntil(() -> adCache().getAll().size() == 9);
        // Serving interstitial from disk removes its entry, so it is gone until the refresh writes
        // it back.
        assertNotNull(AdSdk.getAdLoader().getCachedAd("interstitial"));
        assertFalse(adCache().contains("interstitial"));
        idleUntil(() -> adCache().contains("interstitial"));
    }

    @Test
    public void getCachedAdAsksTheServerAtOnceWhenNothingIsCached() {
        // Nothing has been started, so nothing is cached; the call still returns the ad with its
        // title and label, and null for an id the server has no ad for.
        AdData data = AdSdk.getAdLoader().getCachedAd("single-only-title");
        assertEquals("ＡＢＣ 全场五折", data.getTitle());
        assertEquals("推广", data.getLabel());
        assertNull(AdSdk.getAdLoader().getCachedAd("no-such-ad"));
    }

    @Test
    public void noAdAndNetworkErrorsReachTheListener() throws Exception {
        AdTestSupport.Recorder noAd = new AdTestSupport.Recorder();
        AdSdk.getAdLoader().loadAd("no-such-ad", noAd);
        idleUntil(() -> !noAd.calls.isEmpty());
        // The stub's no-ad answer reaches the listener as exactly one onLoadTime call carrying
        // AdPlatformStub.NO_AD.
        assertEquals(List.of("onLoadTime " + AdPlatformStub.NO_AD), noAd.calls);

        // With the server stopped the request fails and the first call starts with "onError 500";
        // the finally block restarts STUB so later tests have it.
        STUB.stop();
        try {
            AdTestSupport.Recorder down = new AdTestSupport.Recorder();
            AdSdk.getAdLoader().loadAd("banner", down);
            idleUntil(() -> !down.calls.isEmpty());
            assertTrue(down.calls.get(0), down.calls.get(0).startsWith("onError 500"));
        } finally {
            STUB.start();
        }
    }

    private static NetworkResponse answer(Mzsdk.Ad.Builder... ads) {
        // Every built answer has request id "r" and error code 7, and code 7 is what the
        // NoAdException below must carry.
        Mzsdk.AdResponse.Builder response = Mzsdk.AdResponse.newBuilder().setRequestId("r").setErrorCode(7);
        for (Mzsdk.Ad.Builder ad : ads) {
            response.addAds(ad);
        }
        return new NetworkResponse(response.build().toByteArray());
    }

    /**
     * An in-memory AdCache, so parseAd's cache writes can be read back directly.
     */
    private static class MapCache implements com.meizu.advertise.plugin.cache.AdCache {
        final Map<String, AdData> ads = new HashMap<>();
        @Override public AdData getAd(String mzid) { return ads.get(mzid); }
        @Override public void putAd(String mzid, AdData data) { ads.put(mzid, data); }
    }

    @Test
    public void queryAnswerReturnsTheAskedAdAndPreloadsTheRest() throws Exception {
        MapCache cache = new MapCache();
        Mzsdk.AdRequest request = Mzsdk.AdRequest.getDefaultInstance();
        AdData asked = new AdQueryRequest(request, "a", false, null, cache).parseAd(answer(
                ad("a", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE), ad("b", Mzsdk.MaterialMeta.StyleType.ONLY_IMAGE),
                // an ad that can't be built is left out of the cache
                ad("c", Mzsdk.MaterialMeta.StyleType.ONLY_IMAGE).setMetaGroup(0, Mzsdk.MaterialMeta.newBuilder()
                        .setStyleType(Mzsdk.MaterialMeta.StyleType.ONLY_IMAGE))));
        assertEquals("a", asked.getMzid());
        // The asked ad "a" is returned, not cached; "b" is cached; "c" is dropped, so the map
        // holds only "b".
        assertEquals(Map.of("b", cache.ads.get("b")), cache.ads);

        // with the asked ad already cached, every ad of the answer goes to the cache
        try {
            // With true for the asked ad already cached, "a" goes to the cache and parseAd throws
            // NoAdException with the answer's code.
            new AdQueryRequest(request, "a", true, null, cache).parseAd(answer(ad("a", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE)));
            fail();
        } catch (NoAdException e) {
            assertEquals(7, e.getErrorCode());
        }
        assertTrue(cache.ads.containsKey("a"));

        // bad material for the asked ad is an error
        Mzsdk.Ad.Builder untitled = ad("a", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE);
        // An ONLY_TITLE ad without its title fails parsing with a DataException that names the
        // empty field.
        untitled.getMetaGroupBuilder(0).clearTitle();
        try {
            new AdQueryRequest(request, "a", false, null, cache).parseAd(answer(untitled));
            fail();
        } catch (DataException e) {
            assertEquals("data error[title is empty]", e.getMessage());
        }
    }

    @Test
    public void adDataComesBackFromJsonUntilItExpires() throws Exception {
        // The JSON in this buffer gives the label "L" and, with showClose set to 1, makes the ad
        // closable.
        Mzsdk.Ad.Builder ad = ad("a", Mzsdk.MaterialMeta.StyleType.LEFT_TITLE_RIGHT_ICON)
                .setCricleBuff(com.google.protobuf.ByteString.copyFromUtf8("{\"label\":\"L\",\"showClose\":1}"));
        ad.getMetaGroupBuilder(0).addWinNoticeUrl("https://ping.example/w").setAppPackage("com.example.app");
        AdDataImpl data = adData(ad);
        assertEquals(96, data.getIconWidth());
        assertEquals(72, data.getIconHeight());
        assertEquals(-1, data.getImageWidth());
        assertEquals(-2, data.getImageHeight());
        assertTrue(data.isClosable());

        AdDataImpl copy = AdDataImpl.fromJson(data.toJson());
        // A second toJson equal to the first shows the round trip loses no field.
        assertEquals(data.toJson(), copy.toJson());
        assertEquals("L", copy.getLabel());
        // Win notice URLs come back as a map from each URL to 0.
        assertEquals(Map.of("https://ping.example/w", 0), copy.getWinNoticeUrls());
        assertFalse(copy.isExpired());
        // JSON with only an mzid counts as expired, and text that is not JSON gives null rather
        // than an exception.
        assertTrue(AdDataImpl.fromJson("{\"mMzid\":\"a\"}").isExpired());
        assertNull(AdDataImpl.fromJson("not json"));

        // without a label the ad is labelled 广告; styles 11 and 13 can always be closed
        AdDataImpl banner = adData(ad("b", Mzsdk.MaterialMeta.StyleType.BANNER_IMAGE));
        assertEquals("广告", banner.getLabel());
        assertTrue(banner.isClosable());
        // ONLY_IMAGE with no showClose entry cannot be closed.
        assertFalse(adData(ad("c", Mzsdk.MaterialMeta.StyleType.ONLY_IMAGE)).isClosable());
    }

    @Test
    public void diskCacheGivesAnAdOnceDropsExpiredOnesAndKeepsThemAcrossRestarts() throws Exception {
        DiskAdCache cache = new DiskAdCache(app, AdSdk.getImageLoader());
        cache.putAd("fresh", adData(ad("fresh", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE)));
        // Expiry is in seconds since the epoch, so one second in the past makes this ad already
        // expired.
        cache.putAd("stale", adData(ad("stale", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE)
                .setExpirationTime((int) (System.currentTimeMillis() / 1000) - 1)));

        // a new cache reads the disk and drops what has expired
        DiskAdCache restarted = new DiskAdCache(app, AdSdk.getImageLoader());
        // Building the second cache is what removed the stale entry from the preferences.
        assertFalse(adCache().contains("stale"));
        assertNull(restarted.getAd("stale"));

        // without a network nothing is given, and the ad stays
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the active network cleared, getAd returns null and leaves the entry on disk for
        // later.
        assertNull(restarted.getAd("fresh"));
        AdTestSupport.setNetwork(app, ConnectivityManager.TYPE_WIFI);

        // The first read gives the ad and deletes its entry, so a second read of the same id gets
        // null.
        assertEquals("fresh", restarted.getAd("fresh").getMzid());
        assertNull(restarted.getAd("fresh"));
        assertFalse(adCache().contains("fresh"));
    }
}
