/*
 * Adapts the generic ResponseListener callbacks to an AdLoadListener. Successful results are cast
 * to AdData, and failures are split into a no-ad report and a general error. A null AdLoadListener
 * turns every callback into a no-op, including the logging.
 */
package com.meizu.advertise.plugin.callback;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.AdLoadListener;
import com.meizu.advertise.plugin.exception.NoAdException;
import com.meizu.advertise.plugin.net.ResponseListener;

public class AdResponseListener implements ResponseListener {
    private AdLoadListener listener;

    public AdResponseListener(AdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String url, Object object) {
        // Throws ClassCastException if the result is not an AdData.
        deliver(url, (AdData)object);
    }

    public void deliver(String url, AdData data) {
        if (listener != null) {
            listener.onAdLoaded(data);
        }
    }

    @Override
    public void onFailure(String url, int statusCode, Exception e) {
        // NoAdException is reported through onLoadTime with its error code, not through onError.
        if (e instanceof  NoAdException) {
            NoAdException noAdException = (NoAdException) e;
            if (listener != null) {
                Logger.print(noAdException.getMessage());
                listener.onLoadTime(noAdException.getErrorCode());
            }
        } else {
            if (listener != null) {
                // Any other failure, including parse errors, passes its status code and exception
                // through unchanged.
                Logger.print("request data fail: statusCode = " + statusCode, e);
                listener.onError(statusCode,e);
            }
        }
    }
}
