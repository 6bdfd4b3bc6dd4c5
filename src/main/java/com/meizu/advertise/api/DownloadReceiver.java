package com.meizu.advertise.api;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Tells WebHandler when a download has finished and when a package has been installed.
 */
public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Registered at run time: package broadcasts no longer reach receivers in the manifest.
     */
    public static void register(Context context) {
        Context appContext = context.getApplicationContext();
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        DownloadReceiver receiver = new DownloadReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, packageFilter, Context.RECEIVER_EXPORTED);
            appContext.registerReceiver(receiver, downloadFilter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, packageFilter);
            appContext.registerReceiver(receiver, downloadFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            WebHandler.onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
            WebHandler.onInstallComplete(intent.getData().getSchemeSpecificPart());
        }
    }
}
