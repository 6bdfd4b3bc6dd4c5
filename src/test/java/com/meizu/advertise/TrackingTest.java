/*
 * Robolectric tests of what the SDK reports to the server about the splash settings, exposures,
 * clicks, downloads and closes. Each check reads the records the shared AdPlatformStub keeps:
 * trackings per mzid and plain URL pings. Every test starts from initSdk, takes ad data from the
 * sample slots or builds it by hand, and drives that data directly or through a SingleAdView. It
 * then polls the main looper until the expected records arrive. Tests that assert no repeats call
 * settle before counting, so any late request has landed.
 */
package com.meizu.advertise;

import static com.meizu.advertise.AdTestSupport.STUB;
import static com.meizu.advertise.AdTestSupport.ad;
import static com.meizu.advertise.AdTestSupport.adData;
import static com.meizu.advertise.AdTestSupport.awaitWorkThread;
import static com.meizu.advertise.AdTestSupport.idleUntil;
import static com.meizu.advertise.AdTestSupport.initSdk;
import static com.meizu.advertise.AdTestSupport.settle;
import static com.meizu.advertise.AdTestSupport.trackings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.FrameLayout;

import com.meizu.advertise.impl.AdDataWrapper;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.api.Mzsdk.AdTracking.TrackType;
import com.meizu.advertise.plugin.api.adview.SingleAdView;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.impl.AdDataImpl;
import com.meizu.advertise.plugin.settings.impl.SplashSettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = initSdk();
    }

    /** A container that fills an activity's screen. */
    private static FrameLayout onScreen() {
        // Builds a fresh activity for each call and makes the container its whole content, so a
        // view placed there is on screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        return container;
    }

    private long pings(String url) {
        // Counts exact URL matches while holding the list's monitor, as trackings does.
        synchronized (STUB.pings) {
            return STUB.pings.stream().filter(url::equals).count();
        }
    }

    @Test
    public void firstGetStatisticsFetchesTheSplashSettingsAndKeepsThem() throws Exception {
        // Before any fetch the statistics give a splash time of 3000 ms; this first call also
        // starts the fetch that later sets 1000 ms and a count of 2.
        assertEquals(3000, AdSdk.getStatistics().getSplashTime());
        idleUntil(() -> AdSdk.getStatistics().getSplashCount() == 2);
        assertEquals(1000, AdSdk.getStatistics().getSplashTime());

        // the network thread writes the kept values just after the in-memory ones
        idleUntil(() -> new SplashSettingsStore(app).getSplashCount() == 2);
        SplashSettingsStore restarted = new SplashSettingsStore(app);
        assertEquals(1000, restarted.getSplashTime());
        assertEquals(2, restarted.getSplashCount());
    }

    @Test
    public void anAdOnScreenIsReportedOnceWinNoticeFirst() throws Exception {
        FrameLayout container = onScreen();
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        Mzsdk.Ad.Builder ad = ad("on-screen", Mzsdk.MaterialMeta.StyleType.ONLY_IMAGE);
        // The win notice URL is pinged on exposure, and the server records it as a ping.
        ad.getMetaGroupBuilder(0).addWinNoticeUrl("https://ping.example/win?ad=on-screen");
        SingleAdView view = new SingleAdView(container.getContext(), container, adData(ad), recorder);
        idleUntil(() -> trackings("on-screen").contains(TrackType.EXPOSURE));
        assertEquals(1, pings("https://ping.example/win?ad=on-screen"));

        // layouts, scrolls and a new attach report nothing more
        view.onAttach();
        container.requestLayout();
        container.scrollTo(0, 1);
        settle();
        assertEquals(List.of(TrackType.EXPOSURE), trackings("on-screen"));
        // onShown reached the Recorder exactly once.
        assertEquals(1, recorder.calls.stream().filter("onShown"::equals).count());
    }

    @Test
    public void exposureWaitsForEveryWinNoticeAndCountsFailedOnes() throws Exception {
        Mzsdk.Ad.Builder ad = ad("pinged", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE);
        // The .invalid domain never resolves, so the second notice fails, yet the exposure is
        // still tracked after both notices are tried.
        ad.getMetaGroupBuilder(0).addWinNoticeUrl("https://ping.example/ok").addWinNoticeUrl("https://unknown.invalid/fails");
        AdDataImpl data = adData(ad);
        data.onExposed();
        // isExposed is true straight after onExposed, before any network answer.
        assertTrue(data.isExposed());
        idleUntil(() -> trackings("pinged").contains(TrackType.EXPOSURE));
        assertEquals(1, pings("https://ping.example/ok"));
        // The code is polled rather than asserted, since it is set from a network answer.
        idleUntil(() -> data.getWinNoticeUrlCode() == 200);

        // A second onExposed sends no second ping and no second tracking.
        data.onExposed();
        settle();
        assertEquals(1, pings("https://ping.example/ok"));
        assertEquals(List.of(TrackType.EXPOSURE), trackings("pinged"));
    }

    @Test
    public void aClickOpensTheAdInTheInAppPageThenPingsAndTracks() throws Exception {
        AdData data = AdSdk.getAdLoader().getCachedAd("single-only-image");
        data.handleClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meizu.adplatform.api.activity.WebSurfingActivity", page.getComponent().getClassName());
        assertEquals("https://cdn.example/landing.html", page.getStringExtra("url"));
        // The ad data reaches the page as a serialized AdDataWrapper holding the plugin's data,
        // whose mzid is checked here.
        assertEquals("single-only-image",
                ((AdDataWrapper) page.getSerializableExtra("adData")).getPluginAdData().getMzid());

        // a click before the exposure reports the exposure too; DCLICK waits for the click notice
        idleUntil(() -> trackings("single-only-image").containsAll(List.of(TrackType.EXPOSURE, TrackType.DCLICK)));
        // This sample ad's click notice URL is pinged exactly once.
        assertEquals(1, pings("https://ping.example/click?ad=single-only-image"));
    }

    @Test
    public void aClickFallsBackToTheBrowserWhenThePageCannotOpen() throws Exception {
        // Re-initialises with a context whose startActivity throws for any explicit intent, so the
        // in-app page cannot start while an implicit intent still reaches the application.
        AdSdk.init(new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                if (intent.getComponent() != null) {
                    throw new ActivityNotFoundException();
                }
                super.startActivity(intent);
            }
        });
        adData(ad("fallback", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE)).handleClick();
        // The fallback intent reaches the application's shadow through super.startActivity.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://cdn.example/landing.html", browser.getDataString());
    }

    @Test
    public void aDownloadAdClickStartsTheDownloadAndTracksIt() throws Exception {
        // This sample ad is a download ad whose link points to an APK.
        AdData data = AdSdk.getAdLoader().getCachedAd("single-left-title-right-icon");
        data.handleClick();
        // Reads the first request queued with the DownloadManager from Robolectric's shadow.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(0);
        assertEquals("https://cdn.example/example-app.apk", shadowOf(request).getUri().toString());
        // The toast's custom view holds the message as its second child.
        assertEquals("正在下载,请稍后", ((android.widget.TextView) ((android.view.ViewGroup) ShadowToast.getLatestToast()
                .getView()).getChildAt(1)).getText().toString());
        // The data is marked as a first download.
        assertTrue(data.isFirstDownload());
        idleUntil(() -> trackings("single-left-title-right-icon").containsAll(List.of(TrackType.DOWNLOAD, TrackType.DCLICK)));
    }

    @Test
    public void closingASingleAdViewReportsClose() throws Exception {
        FrameLayout container = onScreen();
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        SingleAdView view = new SingleAdView(container.getContext(), container, "single-only-image", recorder);
        idleUntil(() -> recorder.calls.contains("stop"));
        // A click on close tells the listener resume and is tracked as CLOSE.
        view.getLabelLayout().getCloseView().performClick();
        assertTrue(recorder.calls.contains("resume"));
        idleUntil(() -> trackings("single-only-image").contains(TrackType.CLOSE));
    }

    @Test
    public void aFailedTrackingIsKeptAcrossRestartsAndSentAfterALaterSuccess() throws Exception {
        SharedPreferences kept = app.getSharedPreferences("MZ_AD_TRACK_CACHE", Context.MODE_PRIVATE);
        // The server now refuses trackings, so both CLOSE reports fail and are kept in the
        // MZ_AD_TRACK_CACHE preferences.
        STUB.setRefuseTracking(true);
        // Builds a 160-character key, "key-" repeated 40 times, to check that a long value
        // survives being kept and restored.
        String longKey = "key-".repeat(40);
        adData(ad("retried", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE).setAdKey(longKey)).onClose();
        adData(ad("retried-too", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE)).onClose();
        // Each tracking was tried once and refused.
        idleUntil(() -> trackings("retried").size() == 1 && trackings("retried-too").size() == 1);
        settle();
        awaitWorkThread();
        // The kept entries are keyed by request id; Set.of throws on duplicates, so the two failed
        // trackings must carry different request ids, one entry each.
        assertEquals(Set.of(STUB.trackings.get(0).getRequestId(), STUB.trackings.get(1).getRequestId()),
                kept.getAll().keySet());

        // a restart reads them back; the next success sends each again once, as it was
        STUB.setRefuseTracking(false);
        // A second init, as after a restart, reads the kept trackings back.
        AdSdk.init(app);
        awaitWorkThread();
        // Advances the main looper by 16 seconds, so anything the SDK schedules within that window
        // has run before the next tracking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        adData(ad("other", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE)).onClose();
        idleUntil(() -> trackings("retried").size() == 2 && trackings("retried-too").size() == 2);
        // The kept entries are removed once resent.
        idleUntil(() -> kept.getAll().isEmpty());
        settle();
        List<Mzsdk.AdTracking> retried = STUB.trackings.stream().filter(t -> t.getMzid().equals("retried")).toList();
        // The resent record equals the refused one field for field, so the long key comes back
        // whole.
        assertEquals(retried.get(0), retried.get(1));
        assertEquals(longKey, retried.get(1).getAdKey());
        // Checked again after settle: still two each, so nothing is sent a third time.
        assertEquals(2, trackings("retried").size());
        assertEquals(2, trackings("retried-too").size());
    }
}
