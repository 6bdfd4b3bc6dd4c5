/*
 * Keeps ad trackings whose upload failed, both in a map in memory and in shared preferences, and
 * resends them later. TrackCallback reports each request outcome here. A failure schedules
 * CacheTask, which stores a new tracking or refreshes the failure time of a known one. A success
 * schedules RemoveTask for that tracking, then RetryTask for the rest. Every task runs through
 * AdHandler.runOnWorkThread and locks trackTimes, so the map and the stored entries change
 * together. RestoreTask, scheduled by the constructor, reloads the stored trackings after a
 * restart.
 */
package com.meizu.advertise.plugin.track.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import com.android.volley.Request;
import com.meizu.advertise.api.AdHandler;
import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.track.TrackingCallback;
import com.meizu.advertise.plugin.track.TrackingRequest;
import com.meizu.advertise.plugin.track.callback.TrackCallback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdTrackCache implements TrackingCallback {
    /**
     * Holds elapsedRealtime of the last failure or resend per tracking. 0 marks an entry that is
     * new or restored, so the next retry pass resends it at once.
     */
    private final ConcurrentHashMap<Mzsdk.AdTracking, Long> trackTimes;
    /**
     * Holds one entry per cached tracking, keyed by its request id, with the Base64 text of its
     * protobuf bytes as the value.
     */
    private SharedPreferences prefs;

    public AdTrackCache(Context context) {
        prefs = context.getSharedPreferences("MZ_AD_TRACK_CACHE", Context.MODE_PRIVATE);
        trackTimes = new ConcurrentHashMap<>();
        // Stored trackings come back with time 0, so the first retry pass after the restore
        // resends them.
        AdHandler.runOnWorkThread(new RestoreTask());
    }

    @Override
    public void onTrackingSent(Mzsdk.AdTracking adTracking) {
        if (adTracking != null) {
            // In this class a retry pass starts only after some tracking succeeds, and the removal
            // of the sent tracking is scheduled before that pass.
            AdHandler.runOnWorkThread(new RemoveTask(adTracking));
            AdHandler.runOnWorkThread(new RetryTask());
        }
    }

    @Override
    public void onTrackingFailed(Mzsdk.AdTracking adTracking) {
        if (adTracking != null) {
            // A null tracking is ignored, so it is never cached.
            AdHandler.runOnWorkThread(new CacheTask(adTracking));
        }
    }

    class RemoveTask implements Runnable {
        private Mzsdk.AdTracking tracking;

        public RemoveTask(Mzsdk.AdTracking tracking) {
            this.tracking = tracking;
        }

        @Override
        public void run() {
            try {
                synchronized (trackTimes) {
                    // A tracking that succeeded without ever failing is not in the map, so nothing
                    // is removed for it.
                    if (trackTimes.containsKey(tracking)) {
                        String key = tracking.getRequestId();
                        prefs.edit().remove(key).apply();
                        trackTimes.remove(tracking);
                        Logger.debug("remove ad track: " + tracking);
                    }
                }
            } catch (Exception e) {
                Logger.error("remove ad track cache exception", e);
            }
        }
    }

    class RetryTask implements Runnable {
        @Override
        public void run() {
            try {
                synchronized (trackTimes) {
                    // Replacing values of existing keys while iterating is allowed on a
                    // ConcurrentHashMap, whose iterators never throw
                    // ConcurrentModificationException.
                    for (Mzsdk.AdTracking tracking : trackTimes.keySet()) {
                        // For example, an entry whose last failure was at 100000 ms of elapsed
                        // time is resent once the clock passes 115000 ms.
                        Long adTime = trackTimes.get(tracking);
                        // resend trackings whose last failure or resend is older than 15 seconds
                        if ((SystemClock.elapsedRealtime() - adTime) > 1000 * 15) {
                            // With no delegate, the result goes only to the global tracking
                            // callback. A failure comes back to CacheTask and a success to
                            // RemoveTask.
                            TrackingRequest request = new TrackingRequest(Request.Method.POST, "https://tracking.example/sdk/track",
                                    tracking, new TrackCallback(tracking, null));
                            Logger.debug("retry ad track: " + tracking);
                            // a resend in flight waits 15 s before another pass sends it again
                            trackTimes.put(tracking, SystemClock.elapsedRealtime());
                            AdSdk.getRequestQueue().add(request);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("retry ad track exception", e);
            }
        }
    }

    class CacheTask implements Runnable {
        private Mzsdk.AdTracking tracking;

        public CacheTask(Mzsdk.AdTracking tracking) {
            this.tracking = tracking;
        }

        @Override
        public void run() {
            try {
                synchronized (trackTimes) {
                    // a new tracking is persisted; a known one only gets its failure time updated
                    if (!trackTimes.containsKey(tracking)) {
                        Logger.debug("cache ad track: " + tracking);
                        String key = tracking.getRequestId();
                        // The protobuf bytes are stored as Base64 text. RestoreTask decodes it.
                        String value = Base64.encodeToString(tracking.toByteArray(), Base64.NO_WRAP);
                        prefs.edit().putString(key, value).apply();
                        trackTimes.put(tracking, 0L);
                    } else {
                        // A failed resend refreshes the time here, so the next resend waits at
                        // least another 15 seconds.
                        trackTimes.put(tracking, SystemClock.elapsedRealtime());
                    }
                }
            } catch (Exception e) {
                Logger.error("cache ad track exception", e);
            }
        }
    }

    class RestoreTask implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (trackTimes) {
                    Map<String, ?> values = prefs.getAll();
                    if (values == null) return;
                    Set<String> keys = values.keySet();
                    for (String key : keys) {
                        try {
                            // A value that is not a String fails this cast, and the catch below
                            // drops it from the preferences.
                            String value = (String) values.get(key);
                            Mzsdk.AdTracking tracking = Mzsdk.AdTracking.parseFrom(
                                    Base64.decode(value, Base64.NO_WRAP));
                            if (tracking != null) {
                                trackTimes.put(tracking, 0L);
                            } else {
                                prefs.edit().remove(key).apply();
                            }
                        } catch (Exception e) {
                            Logger.error("parse ad track exception", e);
                            // Dropping a damaged entry keeps it from failing again on every later
                            // restore.
                            prefs.edit().remove(key).apply();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("restore ad track cache exception", e);
            }
        }
    }
}
