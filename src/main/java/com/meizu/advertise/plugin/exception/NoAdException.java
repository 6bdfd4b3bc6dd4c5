package com.meizu.advertise.plugin.exception;

import com.android.volley.VolleyError;

/**
 * <p>没有广告可以返回</p>
 */
public class NoAdException extends VolleyError {

    /**
     * The ad id the server had no ad for, kept so callers can tell which request came back empty.
     */
    private long adId;

    public NoAdException(long adId) {
        super("no ad[" + adId + "]");
        this.adId = adId;
    }

    public long getAdId() {
        return adId;
    }
}
