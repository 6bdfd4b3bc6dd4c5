/*
 * Volley request that posts an Mzsdk.AdRequest and turns the protobuf reply into one AdData for
 * the requested id. parseAd walks every ad in the reply. Ads selected by needsPreload are built
 * and stored in the AdCache, and the matching ad becomes the result. A reply with no result
 * becomes a NoAdException, and parseNetworkResponse wraps the outcome as a Volley success or
 * error.
 */
package com.meizu.advertise.plugin.cache.impl;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.cache.AdCache;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.CancelHandle;
import com.meizu.advertise.plugin.exception.DataException;
import com.meizu.advertise.plugin.exception.NoAdException;
import com.meizu.advertise.plugin.net.ProtoRequest;
import com.meizu.advertise.plugin.net.ResponseListener;

public class AdQueryRequest extends ProtoRequest implements CancelHandle {

    private String mzid;

    private boolean ignoreCache;

    private AdCache cache;

    public AdQueryRequest(Mzsdk.AdRequest adRequest, String mzid, boolean ignoreCache, ResponseListener<AdData> listener, AdCache cache) {
        super(Method.POST, "https://ad-api.example/sdk/query", adRequest, listener);
        // 2500 ms timeout, no retries and a backoff multiplier of 1.0, so each request gets one
        // attempt.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(2500, 0, 1.0f);
        setRetryPolicy(policy);
        this.mzid = mzid;
        this.ignoreCache = ignoreCache;
        this.cache = cache;
    }
    @Override
    protected Response<AdData> parseNetworkResponse(NetworkResponse response) {
        try {
            AdData ad = parseAd(response);
            return Response.success(ad, HttpHeaderParser.parseCacheHeaders(response));
        } catch (NoAdException noAdException) {
            return Response.error(noAdException);
        } catch (DataException dataException) {
            return Response.error(dataException);
        } catch (Exception e){
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Object parseResponse(NetworkResponse response) throws Exception {
        return parseAd(response);
    }

    public AdData parseAd(NetworkResponse response) throws Exception{
        Mzsdk.AdResponse resp = Mzsdk.AdResponse.parseFrom(response.data);
        Logger.print("mzid: " + mzid + ", response: " + resp);
        AdDataImpl adData = null;
        Exception e = null;
        // Example: a reply with ads for ids A and B, B requested and ignoreCache false, caches A
        // and returns B. If several ads carry the requested id, the last one that builds wins.
        for(int i = 0, size = resp.getAdsCount(); i < size; i++) {
            Mzsdk.Ad ad = resp.getAds(i);
            if (ad == null)continue;
            String id = ad.getMzid();
            if (TextUtils.isEmpty(id)) continue;
            if (needsPreload(id)){
                preload(resp,ad,id);
                continue;
            }

            try {
                adData = new AdDataImpl(resp, ad);
            } catch (Exception ex) {
                // Only the most recent build failure is kept.
                e = ex;
                continue;
            }
        }

        // A build failure for the requested id is thrown only when no matching ad was built.
        if (adData == null && e != null) throw e;

        if (adData == null) {
            // Reached when nothing matched or every ad was preloaded, as on each cache-refresh
            // request; the reply's error code is carried along.
            throw new NoAdException(resp.getErrorCode());
        } else {
            return adData;
        }
    }

    // ads for other ids, or every ad when the requested one was already cached, go into the cache
    protected boolean needsPreload(String id){
        return ignoreCache || !id.equals(mzid);
    }


    /**
     * A failed build is logged and skipped, so one bad ad never fails the whole reply. Each stored
     * ad is keyed by its own id.
     */
    protected void preload(Mzsdk.AdResponse resp, Mzsdk.Ad ad, String id){
        try {
            AdDataImpl data = new AdDataImpl(resp, ad);
            cache.putAd(id, data);
        } catch (Exception ex) {
            Logger.print("pre load data error", ex);
        }
    }

}
