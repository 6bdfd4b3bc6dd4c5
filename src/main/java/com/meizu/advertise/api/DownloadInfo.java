package com.meizu.advertise.api;

import android.net.Uri;

/**
 * One app download that WebHandler follows, kept under its package name.
 */
class DownloadInfo {
    static final int STATUS_DOWNLOADING = 1;
    static final int STATUS_DOWNLOADED = 2;
    // failed, or gone from the DownloadManager
    static final int STATUS_FAILED = 3;

    // the DownloadManager id, -1 until the download is queued
    long id = -1;
    int type;
    String packageName;
    int versionCode;
    int downloadType;
    com.meizu.advertise.plugin.cache.AdData adData;
    /**
     * One of the STATUS_ constants; 0 until it is first set.
     */
    int status;
    Uri uri;
}
