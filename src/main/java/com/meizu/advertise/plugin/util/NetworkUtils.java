/*
 * Reads the active network from ConnectivityManager to tell whether any connection is up, and
 * whether it is one on which images may be preloaded.
 */
package com.meizu.advertise.plugin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Images are preloaded only on a connection that is not metered, such as Wi-Fi.
     */
    public static boolean isPreloadAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return isNetworkAvailable(context) && !cm.isActiveNetworkMetered();
    }
}
