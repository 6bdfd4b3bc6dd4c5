package com.meizu.advertise.api;

import android.net.Uri;

/**
 * One app download that WebHandler follows, kept under its package name.
 */
class DownloadInfo {
    // the DownloadManager id, -1 until the download is queued
    long id = -1;
    int type;
    String packageName;
    int versionCode;
    int downloadType;
    com.meizu.advertise.plugin.cache.AdData adData;
    // 1 downloading, 2 downloaded, 3 failed or gone
    int status;
    Uri uri;
}
