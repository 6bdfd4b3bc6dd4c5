/*
 * Connects a web page in a WebView with Android's DownloadManager so that the page can open,
 * download and install an app. An EventJavascriptInterface that wraps this handler is exposed to
 * the page. Status changes go back to the page as a notifyAppStatus(...) script that is loaded
 * into every registered WebView. Download state lives in a static map keyed by package name, so
 * all handler instances and the static callbacks share it. A download starts either through a
 * download-URL request on the SDK request queue or directly from an ad's click URL. A
 * ContentObserver on the downloads provider, running on this instance's HandlerThread, turns
 * provider changes into progress, completion and error notifications. onDestroy must be called to
 * unregister the observer, stop the thread and take the WebView out of the shared list.
 */
package com.meizu.advertise.api;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.meizu.advertise.impl.AdDataWrapper;
import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.download.DownloadResult;
import com.meizu.advertise.plugin.download.DownloadUrlRequest;
import com.meizu.advertise.plugin.net.ResponseListener;
import com.meizu.advertise.plugin.views.AdToast;
import com.meizu.advertise.resource.ResourceHelper;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebHandler {
    /**
     * Tracked downloads keyed by package name, shared by every instance. Putting a second entry
     * for the same package replaces the first. Entries are removed on cancel, on a failed URL
     * request and on install completion.
     */
    private static ConcurrentHashMap<String, DownloadInfo> sMap = new ConcurrentHashMap<>();
    /**
     * Every WebView that receives status scripts. The copy-on-write list lets notifyAppStatus
     * iterate while constructors or onDestroy add or remove views on other threads.
     */
    private static List<WebView> sWebViews = new CopyOnWriteArrayList<>();
    private AdData mAdData;
    /**
     * The thread, handler and observer are created together in registerContentObserver and
     * released in onDestroy.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private ContentObserver mContentObserver;

    /**
     * Results that isAppInstalled hands back to the page: 0 means absent, 1 means the required
     * version or newer, 2 means an older version.
     */
    private static final int STATUS_NOT_INSTALL = 0;
    private static final int STATUS_INSTALLED_NEW_VERSION = 1;
    private static final int STATUS_INSTALLED_OLD_VERSION = 2;
    private static final int STATUS_INSTALLING = 3;

    /**
     * Button labels passed as the show argument of notifyAppStatus.
     */
    private static final String STRING_DOWNLOADING = "正在下载";
    private static final String STRING_OPEN = "打开";
    private static final String STRING_INSTALL = "安装";
    private static final String STRING_INSTALLING = "正在安装";
    private static final String STRING_DOWNLOAD_ERROR = "下载失败";

    /**
     * downloadType values sent to the page. startDownload picks INSTALL_NEW when the app is absent
     * and MANUAL_UPDATE when an older version is installed.
     */
    private static final int TYPE_NULL = 0;
    private static final int TYPE_INSTALL_NEW = 1;
    private static final int TYPE_MANUAL_UPDATE = 2;

    /**
     * State names passed as the state argument of notifyAppStatus.
     */
    private static final String STATE_PREPARING = "STATE_PREPARING";
    public static final String STATE_DOWNLOADING = "STATE_DOWNLOADING";
    private static final String STATE_DOWNLOAD_ERROR = "STATE_DOWNLOAD_ERROR";
    private static final String STATE_DOWNLOAD_COMPLETE = "STATE_DOWNLOAD_COMPLETE";
    private static final String STATE_INSTALL_COMPLETE = "STATE_INSTALL_COMPLETE";
    private static final String STATE_DOWNLOAD_CANCLED = "STATE_DOWNLOAD_CANCLED";

    private WebView mWebView;

    /**
     * The view joins the shared list before the observer exists, so it also receives notifications
     * for downloads started by other handlers.
     */
    public WebHandler(WebView webView, AdData adData) {
        mWebView = webView;
        mAdData = adData;

        sWebViews.add(webView);
        registerContentObserver();
    }

    /**
     * Any failure here is only logged, and the handler then gets no progress callbacks.
     */
    private void registerContentObserver() {
        try {
            mHandlerThread = new HandlerThread("WebHandler");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
            mContentObserver = new DownloadObserver(mHandler);

            // The observer is registered for descendants (true), so changes to per-download URIs
            // under this root reach DownloadObserver.onChange, which reads the download id from
            // the changed URI.
            Uri uri = Uri.parse("content://downloads/");
            AdSdk.getContext().getContentResolver().registerContentObserver(uri, true, mContentObserver);
        } catch (Exception e) {
            Logger.log("registerContentObserver exception", e);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void addJavascriptInterface() {
        // Scripting must be on, both for the injected interface and for the javascript: URLs that
        // notifyAppStatus loads.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        EventJavascriptInterface javascriptInterface = new EventJavascriptInterface(this);
        // The page reaches the interface under the global name EventJavascriptInterface.
        mWebView.addJavascriptInterface(javascriptInterface, "EventJavascriptInterface");
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * The observer is unregistered first so that no new callbacks are posted, and the pending
     * messages are then dropped before the thread stops. After this call every field is null, so
     * the instance must not be used again.
     */
    public void onDestroy() {
        AdSdk.getContext().getContentResolver().unregisterContentObserver(mContentObserver);
        mHandler.removeCallbacksAndMessages(null);

        // On API levels above JELLY_BEAN_MR2, quitSafely is used so that messages already due
        // still run. Older levels use quit.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mHandlerThread.quitSafely();
        } else {
            mHandlerThread.quit();
        }
        mHandler = null;
        mHandlerThread = null;

        // Only this page stops receiving updates. Its downloads stay in sMap and keep being
        // tracked by the static callbacks.
        sWebViews.remove(mWebView);
        mWebView = null;

        mAdData = null;
    }

    /**
     * Each of these wrappers maps one download event to a label and state pair for the page. A
     * cancel reports the install label, so the button shows the install label again.
     */
    private static void onStartDownload(DownloadInfo info) {
        notifyAppStatus(info.packageName, STRING_DOWNLOADING, true, STATE_PREPARING, info.downloadType);
    }

    private static void onProgressChange(DownloadInfo info, int progress) {
        // For example, a progress of 42 is shown as "42%" with STATE_DOWNLOADING.
        notifyAppStatus(info.packageName, progress + "%", true, STATE_DOWNLOADING, info.downloadType);
    }

    private static void onDownloadCancel(DownloadInfo info) {
        notifyAppStatus(info.packageName, STRING_INSTALL, true, STATE_DOWNLOAD_CANCLED, info.downloadType);
    }

    private static void onDownloadError(DownloadInfo info) {
        notifyAppStatus(info.packageName, STRING_DOWNLOAD_ERROR, true, STATE_DOWNLOAD_ERROR, info.downloadType);
    }

    private static void onDownloadComplete(DownloadInfo info) {
        notifyAppStatus(info.packageName, STRING_INSTALL, true, STATE_DOWNLOAD_COMPLETE, info.downloadType);
    }

    private static void onInstallComplete(DownloadInfo info) {
        // Install completion always reports TYPE_INSTALL_NEW, whatever downloadType the download
        // had.
        notifyAppStatus(info.packageName, STRING_OPEN, true, STATE_INSTALL_COMPLETE, TYPE_INSTALL_NEW);
    }

    /**
     * Broadcasts to every registered WebView. The work is posted with post so that loadUrl runs on
     * the view's UI thread, whichever thread the caller is on.
     */
    public static void notifyAppStatus(final String packageName, final String show,
                                       final boolean clickable, final String state, final int type) {
        for (final WebView webView : sWebViews) {
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // String arguments are quoted and escaped, while the boolean and the int
                        // are inserted bare. For example, com.example.app, "42%", true,
                        // STATE_DOWNLOADING and 1 give
                        // javascript:notifyAppStatus("com.example.app","42%",true,"STATE_DOWNLOADING",1).
                        String script = String.format(Locale.getDefault(), "javascript:notifyAppStatus(\"%s\",\"%s\",%s,\"%s\",%s)", escapeJs(packageName), escapeJs(show), clickable, escapeJs(state), type);
                        webView.loadUrl(script);
                    }
                });
            }
        }
    }

    // 转义字符串，防止拼接到脚本中时破坏引号
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Any lookup exception, such as a package that is not found, counts as not installed. With
     * versionCode 5 installed, a required 3 gives 1 and a required 7 gives 2.
     */
    public int isAppInstalled(String packageName, int versionCode) {
        try {
            PackageInfo packageInfo = AdSdk.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return (packageInfo.versionCode >= versionCode) ?
                    STATUS_INSTALLED_NEW_VERSION : STATUS_INSTALLED_OLD_VERSION;
        } catch (Exception e) {
            return STATUS_NOT_INSTALL;
        }
    }

    public void installApp(String packageName, int versionCode) {
        installApp(TYPE_NULL, packageName, versionCode);
    }

    /**
     * The page's click handler. It launches the app when a version at least as new as versionCode
     * is installed. Otherwise each click moves the tracked download one step: start, cancel, retry
     * or install.
     */
    public void installApp(int type, String packageName, int versionCode) {
        Context context = AdSdk.getContext();

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            // 未安装
        }

        if (packageInfo != null && packageInfo.versionCode >= versionCode) {
            // 已经安装了.
            startApp(context, packageName);
        } else {
            // 没有安装
            DownloadInfo info = sMap.get(packageName);
            if (info == null) {
                startDownload(context, type, packageName, versionCode);
            } else {
                // The stored status can be stale, so it is refreshed from DownloadManager before a
                // branch is chosen.
                updateStatus(info);
                Logger.log("status: " + info.status);
                // Cancelling also removes the map entry, so the next click after a cancel starts a
                // fresh download.
                if (info.status == DownloadInfo.STATUS_DOWNLOADING) {
                    // 正在下载，点击取消下载
                    cancelDownload(info);
                } else if (info.status == DownloadInfo.STATUS_FAILED) {
                    // 下载失败了，点击重试
                    cancelDownload(info);
                    // The failed record and its map entry are cleared first, so the new download
                    // gets a new entry and a new id.
                    startDownload(context, type, packageName, versionCode);
                } else if (info.status == DownloadInfo.STATUS_DOWNLOADED) {
                    // 下载成功了，点击安装
                    installApp(context, info);
                }
            }
        }
    }

    /**
     * Exceptions from the launch are only logged, including those for a package that has no
     * launchable activity.
     */
    private static void startApp(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log("startApp exception", e);
        }
    }

    /**
     * Reduces DownloadManager's status for info.id to the three DownloadInfo states. Every path
     * that cannot confirm a download still under way or a file on disk ends as STATUS_FAILED,
     * which makes the next click retry.
     */
    private static void updateStatus(DownloadInfo info) {
        Cursor cursor = null;
        try {
            long id = info.id;
            DownloadManager downloadManager = (DownloadManager) AdSdk.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            cursor = downloadManager.query(query);
            // A missing row means the download record is gone.
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String localFilePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                Logger.log("download　complete, id: " + id);
                // a download that waits or is paused is still under way
                if (DownloadManager.STATUS_RUNNING == status || DownloadManager.STATUS_PENDING == status
                        || DownloadManager.STATUS_PAUSED == status) {
                    info.status = DownloadInfo.STATUS_DOWNLOADING;
                } else if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    // A successful record whose file has been deleted counts as failed, so the
                    // next click downloads again instead of launching an installer with no file.
                    if (new File(localFilePath).exists()) {
                        Uri uri = downloadManager.getUriForDownloadedFile(id);
                        Logger.log("downloaded file uri: " + uri.toString());

                        if ("content".equals(uri.getScheme())) {
                            uri = Uri.parse("file://" + localFilePath);
                        }

                        info.uri = uri;
                        info.status = DownloadInfo.STATUS_DOWNLOADED;
                    } else {
                        // 已经没有下载好的文件了
                        info.uri = null;
                        info.status = DownloadInfo.STATUS_FAILED;
                    }
                } else {
                    // 下载失败了.
                    info.status = DownloadInfo.STATUS_FAILED;
                }
            } else {
                // 在downloadManager中没有找到这个下载任务了. 可能被用户取消了
                info.status = DownloadInfo.STATUS_FAILED;
            }
        } catch (Exception e) {
            Logger.log("updateStatus exception", e);
            info.status = DownloadInfo.STATUS_FAILED;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Asks the server for the real download URL. The DownloadManager id is set only later, in
     * AppDownloadResponse.onSuccess, when the response arrives.
     */
    private void startDownload(Context context, int type, String packageName, int versionCode) {
        try {
            int installed = isAppInstalled(packageName, versionCode);
            // The installed state is checked again here. An app that is absent gives
            // TYPE_INSTALL_NEW, an older version gives TYPE_MANUAL_UPDATE, and anything else
            // leaves TYPE_NULL.
            int downloadType = TYPE_NULL;
            if (installed == STATUS_NOT_INSTALL) {
                downloadType = TYPE_INSTALL_NEW;
            } else if (installed == STATUS_INSTALLED_OLD_VERSION) {
                downloadType = TYPE_MANUAL_UPDATE;
            }

            DownloadInfo info = new DownloadInfo();
            info.type = type;
            info.packageName = packageName;
            info.versionCode = versionCode;
            info.downloadType = downloadType;

            // The ad is attached only when its package matches, so the ad's download and install
            // callbacks fire only for its own app.
            if (mAdData != null) {
                com.meizu.advertise.plugin.cache.AdData adData = ((AdDataWrapper) mAdData).getPluginAdData();
                if (adData != null && !TextUtils.isEmpty(packageName)
                        && TextUtils.equals(packageName, adData.getAppPackageName())) {
                    // 待下载的app与mAdData的包名一致时，保存adData
                    info.adData = adData;
                }
            }
            info.status = DownloadInfo.STATUS_DOWNLOADING;

            AppDownloadResponse downloadResponse = new AppDownloadResponse(info);
            DownloadUrlRequest downloadRequest = new DownloadUrlRequest(type, packageName, versionCode,
                    context, downloadResponse);
            AdSdk.getRequestQueue().add(downloadRequest);

            // The entry is stored after the request is queued. If queuing throws, nothing is
            // tracked and the page is not notified.
            sMap.put(packageName, info);
            onStartDownload(info);
        } catch (Exception e) {
            Logger.log("startDownload exception", e);
        }
    }

    /**
     * Static entry point for an ad click. It uses the same click cycle as installApp but has no
     * installed-version check and downloads the ad's click URL directly.
     */
    public static void startDownload(Context context, com.meizu.advertise.plugin.cache.AdData adData) {
        String packageName = adData.getAppPackageName();
        DownloadInfo info = sMap.get(packageName);
        if (info == null) {
            startDownload(adData, packageName);
        } else {
            updateStatus(info);
            Logger.log("status: " + info.status);
            if (info.status == DownloadInfo.STATUS_DOWNLOADING) {
                // 正在下载，点击取消下载
                cancelDownload(info);
            } else if (info.status == DownloadInfo.STATUS_FAILED) {
                // 下载失败了，点击重试
                cancelDownload(info);
                startDownload(adData, packageName);
            } else if (info.status == DownloadInfo.STATUS_DOWNLOADED) {
                // 下载成功了，点击安装
                installApp(context, info);
            }
        }
    }

    private static void startDownload(com.meizu.advertise.plugin.cache.AdData adData, String packageName) {
        DownloadInfo info = new DownloadInfo();
        // A type and downloadType of -1 and a versionCode of 0 mark a direct ad download. No URL
        // request is made for it.
        info.type = -1;
        info.packageName = packageName;
        info.versionCode = 0;
        info.downloadType = -1;
        info.adData = adData;

        info.status = DownloadInfo.STATUS_DOWNLOADING;
        // The id comes straight from enqueue and is -1 if the enqueue failed.
        info.id = download(adData.getClickUrl());
        adData.onDownloadStart();

        // Without a package name the download still runs, but it is never stored, so the observer
        // and the completion callbacks cannot find it.
        if (TextUtils.isEmpty(packageName)) {
            Logger.warn("no download package name");
        } else {
            sMap.put(packageName, info);
        }
    }

    public static long download(String url) {
        return download(url, null);
    }

    public static long download(String url, String name) {
        try {
            Context context = AdSdk.getContext();
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            String fileName;
            if (TextUtils.isEmpty(name)) {
                fileName = uri.getLastPathSegment();
            } else {
                fileName = name;
            }
            // a standard directory, as the download provider requires; the APK folder goes in the sub-path
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "APK/" + fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Any exception before this returns -1 and shows no toast.
            long id = dm.enqueue(request);

            Drawable icon = context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "mz_ad_download"));
            AdToast.makeText(context, "正在下载,请稍后", icon, Toast.LENGTH_SHORT).show();

            return id;
        } catch (Exception e) {
            Logger.log("download exception", e);
        }

        return -1;
    }

    /**
     * DownloadManager.remove also deletes any partly or fully downloaded file. The map entry is
     * dropped even if the removal throws, so the next click always starts over.
     */
    private static void cancelDownload(DownloadInfo info) {
        try {
            DownloadManager downloadManager = (DownloadManager) AdSdk.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(info.id);
            onDownloadCancel(info);
        } catch (Exception e) {
            Logger.log("cancelDownload exception", e);
        }
        sMap.remove(info.packageName);
    }

    /**
     * Looks up the download by its DownloadManager id and ignores unknown ids. It acts only when
     * the refreshed status confirms the file is on disk: it tells the ad, opens the installer and
     * then notifies the pages.
     */
    public static void onDownloadComplete(long id) {
        try {
            DownloadInfo info = getDownloadInfoById(id);
            if (info != null) {
                updateStatus(info);
                if (info.status == DownloadInfo.STATUS_DOWNLOADED) {
                    if (info.adData != null) {
                        info.adData.onDownloadCompleted();
                    }
                    installApp(AdSdk.getContext(), info);
                    onDownloadComplete(info);
                }
            }
        } catch (Exception e) {
            Logger.log("onDownloadComplete exception", e);
        }
    }

    /**
     * Linear scan that returns the first entry with this id, or null.
     */
    private static DownloadInfo getDownloadInfoById(long id) {
        Collection<DownloadInfo> values = sMap.values();
        for (DownloadInfo info : values) {
            if (info != null && info.id == id) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose packageName matches, or null.
     */
    private static DownloadInfo getDownloadInfoByPackageName(String packageName) {
        Collection<DownloadInfo> values = sMap.values();
        for (DownloadInfo info : values) {
            if (info != null && TextUtils.equals(packageName, info.packageName)) {
                return info;
            }
        }
        return null;
    }

    private static void installApp(Context context, DownloadInfo info) {
        try {
            Intent intent = new Intent();

            // NEW_TASK allows the installer to start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(info.uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log("installApp exception", e);
        }
    }

    /**
     * Unknown packages are ignored. The entry is removed before the pages are notified, so later
     * clicks go through the installed-version check and launch the app.
     */
    public static void onInstallComplete(String packageName) {
        DownloadInfo info = getDownloadInfoByPackageName(packageName);
        if (info != null) {
            if (info.adData != null) {
                info.adData.onInstallCompleted();
            }
            sMap.remove(packageName);
            onInstallComplete(info);
        }
    }

    /**
     * Runs on the handler thread passed in. As a static nested class it keeps no reference to the
     * WebHandler that created it.
     */
    static class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            long id;
            try {
                // The id is parsed from the last path segment. A URI with no numeric last segment
                // gives -1 and is ignored.
                id = ContentUris.parseId(uri);
            } catch (NumberFormatException e) {
                id = -1;
            }
            if (id == -1) {
                return;
            }

            // Changes to downloads that are not tracked in sMap are ignored.
            DownloadInfo info = getDownloadInfoById(id);
            if (info != null) {
                onChange(info);
            }
        }

        /**
         * Reads the status and byte counts for this one download. A missing row is reported as a
         * cancel, and any exception as an error.
         */
        private void onChange(DownloadInfo info) {
            Cursor cursor = null;
            try {
                long id = info.id;
                DownloadManager dm = (DownloadManager) AdSdk.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                cursor = dm.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long current = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int progress;
                    // A total of -1 means the size is unknown. Any bytes already received then
                    // count as 100 percent.
                    if (total == -1 && current > 0) {
                        progress = 100;
                    } else {
                        // Multiplying before dividing keeps integer precision. For example, 500000
                        // bytes of 2000000 gives 500000 * 100 / 2000000 = 25.
                        progress = (int) (current * 100 / total);
                    }

                    handleStatus(info, status, progress);
                } else {
                    info.status = DownloadInfo.STATUS_FAILED;
                    onDownloadCancel(info);
                }

            } catch (Exception e) {
                Logger.log("onChange exception", e);
                info.status = DownloadInfo.STATUS_FAILED;
                onDownloadError(info);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Statuses other than the three handled here, for example pending, leave both info and the
         * page unchanged.
         */
        private void handleStatus(DownloadInfo info, int status, int progress) {
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_RUNNING:
                    info.status = DownloadInfo.STATUS_DOWNLOADING;
                    onProgressChange(info, progress);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    info.status = DownloadInfo.STATUS_DOWNLOADED;
                    onDownloadComplete(info);
                    break;
                case DownloadManager.STATUS_FAILED:
                    info.status = DownloadInfo.STATUS_FAILED;
                    onDownloadError(info);
                    break;
            }
        }
    }

    /**
     * Each response belongs to one URL request and updates the same DownloadInfo object that
     * startDownload stored in sMap.
     */
    static class AppDownloadResponse implements ResponseListener<DownloadResult> {
        private DownloadInfo mDownloadInfo;

        public AppDownloadResponse(DownloadInfo info) {
            mDownloadInfo = info;
        }

        @Override
        public void onSuccess(String url, DownloadResult download) {
            DownloadResult.DownloadInfo downloadData = download.getValue();
            if (downloadData != null && !TextUtils.isEmpty(downloadData.getDownloadUrl())) {
                String downloadUrl = downloadData.getDownloadUrl();
                // A server name of "Game" is saved as "Game.apk". An empty name gives null, so
                // download() falls back to the last URL segment.
                String fileName = TextUtils.isEmpty(downloadData.getName()) ? null : downloadData.getName() + ".apk";
                // The observer and onDownloadComplete can only match this download once the id has
                // been set here.
                mDownloadInfo.id = download(downloadUrl, fileName);
                if (mDownloadInfo.adData != null) {
                    mDownloadInfo.adData.onDownloadStart();
                }
            } else {
                Exception exception = new Exception("download_url is empty");
                // A reply without a URL goes through the same failure path, with status code 200
                // showing that the request itself returned.
                onFailure(url, 200, exception);
            }
        }

        @Override
        public void onFailure(String url, int statusCode, Exception exception) {
            Logger.log("AppDownloadResponse onFailure:, statusCode = " + statusCode, exception);
            // Dropping the entry means the next click sends a new URL request.
            sMap.remove(mDownloadInfo.packageName);
            onDownloadError(mDownloadInfo);
        }
    }
}
