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
     * Package broadcasts no longer reach receivers in the manifest, so this one is registered at
     * run time; downloads reach the one in the manifest.
     */
    public static void register(Context context) {
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        // The three-argument form with RECEIVER_EXPORTED exists from API 33; exporting lets the
        // system's package broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            // Registered on the application context so it outlives the given context. Each call
            // adds another receiver, so a second call delivers every broadcast twice.
            context.getApplicationContext().registerReceiver(new DownloadReceiver(), packageFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(new DownloadReceiver(), packageFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // -1 when the broadcast carries no download id.
            WebHandler.onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
            // For "package:com.example.app", the scheme-specific part is the package name.
            WebHandler.onInstallComplete(intent.getData().getSchemeSpecificPart());
        }
    }
}
