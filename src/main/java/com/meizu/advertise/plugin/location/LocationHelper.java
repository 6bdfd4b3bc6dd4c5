/*
 * Keeps a cached network-provider location for ad requests. getGps refreshes at most once per half
 * hour: it reads the last known fix at once and posts a SingleLocationListener to the main looper
 * to request live updates. A RemoveUpdatesTask, posted to run 5 s later, stops those updates and
 * stores the last known fix again. Every writer holds the class lock, which is also the lock of
 * the synchronized getGps. Coordinates of 0,0 mean no fix and make getGps return null.
 */
package com.meizu.advertise.plugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.Mzsdk;

/**
 * 经纬度信息获取工具类:通过网络定位
 */

public class LocationHelper {

    /**
     * Starts at 0, so the first getGps call always refreshes.
     */
    private static long lastUpdateTime;

    // 0,0 stands for no fix, as in SingleLocationListener
    private static double latitude = 0;

    private static double longitude = 0;

    /**
     * Delay of 5000 ms after which live updates are stopped.
     */
    private static final long REQUEST_LOCATION_TIMEOUT = 1000 * 5;

    /**
     * Refreshes at most once per 30 minutes (1,800,000 ms); between refreshes it returns the
     * cached coordinates or null. Synchronized with the main looper's updates of the coordinates.
     */
    public static synchronized Mzsdk.Gps getGps(Context context) {

        if (System.currentTimeMillis() - lastUpdateTime >= 1000 * 60 * 30) { // Update only once a half hour

            // Stamped before the attempt, so an attempt with the provider disabled or a
            // SecurityException still waits 30 minutes before retrying.
            lastUpdateTime = System.currentTimeMillis();

            LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            String provider = null;
            // Only the network provider is used; if it is disabled, nothing is requested and the
            // cached coordinates are returned.
            if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }

            if (provider != null) {
                // This only posts work to the main looper; fixes from it arrive later, so this
                // call returns the last known location or older cached values.
                requestLocation(mgr, provider);
                try {
                    Location location = mgr.getLastKnownLocation(provider);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                } catch (SecurityException e) {
                    Logger.error("getLastKnownLocation exception", e);
                }
            }

        }

        // Only the 0,0 default yields null.
        if (latitude != 0 || longitude != 0) {
            return buildGps();
        }

        return null;

    }

    /**
     * Both tasks go to the same main-looper handler, so updates are registered and delivered on
     * the main thread whatever thread calls getGps, and removal runs 5 s after registration is
     * posted.
     */
    private static void requestLocation(LocationManager mgr, String provider) {

        Handler handler = new Handler(Looper.getMainLooper());
        SingleLocationListener listener = new SingleLocationListener(mgr, provider);
        handler.post(listener);

        handler.postDelayed(new RemoveUpdatesTask(mgr, provider, listener),REQUEST_LOCATION_TIMEOUT);
    }

    /**
     * run registers for updates every 1000 ms with no minimum distance. The first non-zero fix is
     * stored and ends the updates; RemoveUpdatesTask ends them anyway after the timeout.
     */
    static class SingleLocationListener implements LocationListener, Runnable {

        private LocationManager locationManager;

        private String provider;

        public SingleLocationListener(LocationManager locationManager, String provider) {
            this.locationManager = locationManager;
            this.provider = provider;
        }

        @Override
        public void run() {
            try {
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            } catch (SecurityException e) {
                Logger.error("update fail", e);
            }
        }

        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {

                synchronized (LocationHelper.class) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }

                // A fix of exactly 0,0 keeps the listener registered, because that value means no
                // fix.
                if (latitude != 0 || longitude != 0) {
                    try {
                        locationManager.removeUpdates(this);
                    } catch (SecurityException e) {
                        Logger.error("removeUpdates exception", e);
                    }
                }

            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

    }

    /**
     * Runs after the timeout: it stops the listener, then replaces the cached coordinates with the
     * provider's last known location if there is one.
     */
    static class RemoveUpdatesTask implements Runnable {

        private LocationManager locationManager;

        private LocationListener listener;

        private String provider;

        public RemoveUpdatesTask(LocationManager locationManager, String provider, LocationListener listener) {
            this.locationManager = locationManager;
            this.listener = listener;
            this.provider = provider;
        }

        @Override
        public void run() {
            try {
                locationManager.removeUpdates(listener);

                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    synchronized (LocationHelper.class) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }
            } catch (SecurityException e) {
                Logger.error("removeUpdates exception", e);
            }
        }

    }

    /**
     * Called only from the synchronized getGps, so latitude and longitude are read as a consistent
     * pair. The timestamp is the build time in seconds, not the time of the fix.
     */
    private static Mzsdk.Gps buildGps() {
        Mzsdk.Gps.Builder builder = Mzsdk.Gps.newBuilder();
        builder.setLatitude(latitude);
        builder.setLongitude(longitude);
        builder.setCoordinateType(Mzsdk.Gps.CoordinateType.WGS84);
        builder.setTimestamp((int) (System.currentTimeMillis() / 1000));
        return builder.build();
    }

}
