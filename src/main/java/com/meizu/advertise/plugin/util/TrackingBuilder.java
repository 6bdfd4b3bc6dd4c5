/*
 * Builds the AdTracking report of one event type for an ad, copying the ad's mzid, its request id
 * as adRequestId, its slot id and its ad key, each only when it is not null.
 */
package com.meizu.advertise.plugin.util;

import android.content.Context;

import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.cache.impl.AdDataImpl;

import java.util.UUID;

public class TrackingBuilder {

    /**
     * Each tracking gets a request id of its own, under which the retry cache keeps it.
     */
    public static Mzsdk.AdTracking build(Context context, Mzsdk.AdTracking.TrackType trackType, AdDataImpl data) {
        Mzsdk.AdTracking.Builder builder = Mzsdk.AdTracking.newBuilder();
        // A fresh random UUID on each call, so two reports of the same ad and type still have
        // different request ids.
        builder.setRequestId(UUID.randomUUID().toString());
        builder.setTrackType(trackType);
        if (data.getMzid() != null) {
            builder.setMzid(data.getMzid());
        }
        if (data.getRequestId() != null) {
            builder.setAdRequestId(data.getRequestId());
        }
        if (data.getSlotId() != null) {
            builder.setAdslotId(data.getSlotId());
        }
        if (data.getAdKey() != null) {
            builder.setAdKey(data.getAdKey());
        }
        return builder.build();
    }
}
