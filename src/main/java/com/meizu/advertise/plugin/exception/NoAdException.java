package com.meizu.advertise.plugin.exception;

import com.android.volley.VolleyError;

/**
 * <p>没有广告可以返回</p>
 */
public class NoAdException extends VolleyError {

    /**
     * The error code of the server's answer that held no ad.
     */
    private long errorCode;

    public NoAdException(long errorCode) {
        super("no ad[" + errorCode + "]");
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
