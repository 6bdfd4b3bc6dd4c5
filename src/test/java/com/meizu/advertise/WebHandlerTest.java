/*
 * Robolectric tests for the JavaScript bridge that WebSurfingActivity gives its landing page.
 * setUp opens the activity on a cached ad and fetches its WebView, the bridge object and the
 * shadow DownloadManager. The tests then call isAppInstalled and installApp, and check four
 * things: what DownloadManager was asked to fetch, which javascript: URL the page was last made to
 * load, which activity started, and which trackings the ad sent. Download ids restart from 0 in
 * each test, so tests can name requests by number.
 */
package com.meizu.advertise;

import static com.meizu.advertise.AdTestSupport.idleUntil;
import static com.meizu.advertise.AdTestSupport.initSdk;
import static com.meizu.advertise.AdTestSupport.trackings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meizu.adplatform.api.activity.WebSurfingActivity;
import com.meizu.advertise.api.EventJavascriptInterface;
import com.meizu.advertise.impl.AdDataWrapper;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk.AdTracking.TrackType;
import com.meizu.advertise.plugin.download.DownloadUrlRequest;
import com.meizu.advertise.plugin.download.SignKey;
import com.meizu.advertise.plugin.util.DeviceInfo;
import com.meizu.advertise.plugin.util.HexDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebHandlerTest {
    private static final String APP = "com.example.app";
    // Robolectric's download cursor gives this local_filename, relative to the working directory
    private static final File DOWNLOADED = new File("local file name not implemented");

    /**
     * Each of these is set afresh in setUp before every test.
     */
    private Application app;
    private WebView page;
    private EventJavascriptInterface js;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        app = initSdk();
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The extras give the page's URL and the ad whose trackings the downloads report, here the
        // cached ad of that placement.
        Intent intent = new Intent(app, WebSurfingActivity.class)
                .putExtra("url", "https://cdn.example/landing.html")
                .putExtra("adData", new AdDataWrapper(AdSdk.getAdLoader().getCachedAd("single-left-title-right-icon")));
        WebSurfingActivity activity = Robolectric.buildActivity(WebSurfingActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the content view; this cast fails if the
        // activity's layout changes.
        page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The bridge is found by the name the activity registers it under with the WebView.
        js = (EventJavascriptInterface) shadowOf(page).getJavascriptInterface("EventJavascriptInterface");
    }

    @After
    public void tearDown() {
        // Without this, the next test's assertTrue on createNewFile would fail because the file
        // would already exist.
        DOWNLOADED.delete();
    }

    /**
     * The activity reports app status by loading javascript:notifyAppStatus(...) URLs, so the last
     * loaded URL is its latest report.
     */
    private String told() {
        return shadowOf(page).getLastLoadedUrl();
    }

    /**
     * The status is set on the request's shadow, which the download cursor then reports.
     */
    private void setStatus(long id, int status) {
        shadowOf(downloads.getRequest(id)).setStatus(status);
    }

    @Test
    public void thePageInstallsTheAppThroughTheDownloadApi() throws Exception {
        // This is 0 with nothing installed; the installed-app test gets 2 when version 2 is
        // installed and 3 is asked, and 1 when 2 is asked.
        assertEquals(0, js.isAppInstalled(APP, 3));
        // The leading 0 selects the app download API; 1 selects the game one, as the signing test
        // shows.
        js.installApp(0, APP, 3);
        // The request is not enqueued at once, so the test waits until it is.
        idleUntil(() -> downloads.getRequestCount() == 1);

        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://cdn.example/example-app.apk", shadowOf(request).getUri().toString());
        // The file name comes from the app name in the download API's answer.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/APK/Example App.apk"));
        assertEquals("javascript:notifyAppStatus(\"com.example.app\",\"正在下载\",true,\"STATE_PREPARING\",1)", told());
        // the page's ad is the one downloaded: its DOWNLOAD tracking goes out
        idleUntil(() -> trackings("single-left-title-right-icon").contains(TrackType.DOWNLOAD));
    }

    @Test
    public void theDownloadCanBeFollowedCancelledRetriedAndInstalled() throws Exception {
        js.installApp(APP, 3);
        idleUntil(() -> downloads.getRequestCount() == 1);

        // progress, as DownloadManager tells its observers
        setStatus(0, DownloadManager.STATUS_RUNNING);
        // With 100 of 200 bytes done, the page is told 50%.
        shadowOf(downloads.getRequest(0)).setTotalSize(200);
        shadowOf(downloads.getRequest(0)).setBytesSoFar(100);
        // Notifying the download's URI wakes the observer, which rereads the cursor.
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/0"), null);
        idleUntil(() -> told().contains("\"50%\",true,\"STATE_DOWNLOADING\""));

        // a tap while downloading, or paused, cancels
        setStatus(0, DownloadManager.STATUS_PAUSED);
        // Tapping while paused removes the request, so the count drops to 0.
        js.installApp(APP, 3);
        assertEquals(0, downloads.getRequestCount());
        AdTestSupport.settle();
        assertTrue(told(), told().contains("\"安装\",true,\"STATE_DOWNLOAD_CANCLED\""));

        // a tap after a failure downloads again
        js.installApp(APP, 3);
        // Ids are not reused: after the cancel, the new request is id 1, and retrying after its
        // failure gives id 2.
        idleUntil(() -> downloads.getRequestCount() == 1);
        setStatus(1, DownloadManager.STATUS_FAILED);
        js.installApp(APP, 3);
        idleUntil(() -> downloads.getRequest(2) != null);

        // a tap once downloaded opens the installer
        setStatus(2, DownloadManager.STATUS_SUCCESSFUL);
        // The installer is opened only when the downloaded file exists, so the test creates it.
        assertTrue(DOWNLOADED.createNewFile());
        js.installApp(APP, 3);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("file://" + DOWNLOADED.getPath(), installer.getDataString());
    }

    @Test
    public void anInstalledAppIsOpenedAndAnUnknownOneFails() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = APP;
        installed.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertEquals(2, js.isAppInstalled(APP, 3));
        assertEquals(1, js.isAppInstalled(APP, 2));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(APP);
        // A launcher activity must resolve for the installed app to be opened instead of
        // downloaded.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, new android.content.pm.ResolveInfo() {{
            activityInfo = new android.content.pm.ActivityInfo();
            activityInfo.packageName = APP;
            activityInfo.name = APP + ".Main";
        }});
        js.installApp(APP, 2);
        assertEquals(APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // The download API does not know this package, so the page gets an error and nothing is
        // enqueued.
        js.installApp(1, "com.example.unknown", 1);
        idleUntil(() -> told().contains("\"下载失败\",true,\"STATE_DOWNLOAD_ERROR\""));
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void downloadAndInstallCompletionReachTheAdAndThePage() throws Exception {
        js.installApp(0, APP, 3);
        idleUntil(() -> downloads.getRequestCount() == 1);
        setStatus(0, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(DOWNLOADED.createNewFile());

        // The completion broadcast for id 0 makes the handler tell the page and start the
        // installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idleUntil(() -> told().contains("STATE_DOWNLOAD_COMPLETE"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APP)));
        idleUntil(() -> told().contains("\"打开\",true,\"STATE_INSTALL_COMPLETE\",1"));
        idleUntil(() -> trackings("single-left-title-right-icon")
                .containsAll(java.util.List.of(TrackType.DOWNLOAD_COMPLETED, TrackType.INSTALL_COMPLETED)));
    }

    @Test
    public void downloadUrlIsSignedOverItsSortedParameters() throws Exception {
        // String.valueOf turns a null serial or IMEI into the text null, as it appears in the URL.
        String sn = String.valueOf(DeviceInfo.getSerialNo(app));
        String imei = String.valueOf(DeviceInfo.getImei(app));
        // The signed text is the parameters in name order, joined with &, then a colon and the
        // key; source, category_id, page_id and expand are not signed.
        String signed = "imei=" + imei + "&package_name=" + APP + "&sn=" + sn + "&version_code=3:"
                + new SignKey(DownloadUrlRequest.appKey);
        String sign = HexDigest.md5Hex(signed.getBytes(StandardCharsets.UTF_8));
        assertEquals(32, sign.length());

        String url = new DownloadUrlRequest(0, APP, 3, app, null).getUrl();
        assertEquals("https://app-api.example/apps/public/download?package_name=" + APP + "&source=1&version_code=3&sn="
                + sn + "&imei=" + imei + "&sign=" + sign + "&category_id=0&page_id=101&expand=0", url);
        assertTrue(new DownloadUrlRequest(1, APP, 3, app, null).getUrl()
                .startsWith("https://game-api.example/games/public/download?package_name=" + APP + "&"));
        // With no parameters to sign, sign returns null.
        assertNull(DownloadUrlRequest.sign(new java.util.HashMap<>(), DownloadUrlRequest.appKey));
    }
}
