/*
 * Serves ads by id from an AdCache, and falls back to the network when the cache has no entry.
 * getCachedAd answers synchronously. On a cache hit it returns the cached ad at once and queues an
 * AdQueryRequest in the background. On a miss it runs the request on the calling thread through a
 * private BasicNetwork. loadAd answers through a listener: a cache hit is posted to the main
 * thread, and a request is queued in every case. Both methods trim the id and skip the cache
 * lookup when the id is null or empty.
 */
package com.meizu.advertise.plugin.cache.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.cache.AdCache;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.AdLoader;
import com.meizu.advertise.plugin.cache.AdLoadListener;
import com.meizu.advertise.plugin.cache.CancelHandle;
import com.meizu.advertise.plugin.callback.AdResponseListener;
import com.meizu.advertise.plugin.net.ResponseListener;
import com.meizu.advertise.plugin.location.AdRequestFactory;

public class AdLoaderImpl implements AdLoader {
    private Context context;
    private RequestQueue requestQueue;
    private AdCache cache;
    private Handler mainHandler;
    private BasicNetwork network;

    public AdLoaderImpl(Context context, RequestQueue requestQueue, AdCache cache){
        this.context = context;
        this.requestQueue = requestQueue;
        this.cache = cache;
        // This network is separate from the RequestQueue's own network and is used only by the
        // blocking path of getCachedAd.
        HurlStack hurlStack = new HurlStack();
        network = new BasicNetwork(hurlStack);
        // Main-looper handler, so cached results reach listeners on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    public AdData getCachedAd(String mzid) {
        AdData data = null;
        if (!TextUtils.isEmpty(mzid)){
            mzid = mzid.trim();
            data = cache.getAd(mzid);
        }
        boolean dataReady = data != null;
        // This listener wraps no AdLoadListener, so deliveries made through it reach nobody and
        // the caller sees only the return value.
        AdResponseListener listener = new AdResponseListener(null);
        Mzsdk.AdRequest request = AdRequestFactory.create(context, mzid);
        AdQueryRequest adQueryRequest = new AdQueryRequest(request, mzid,dataReady, listener, cache);

        // On a hit the queued request is built with ignoreCache true. Its reply then refreshes the
        // cache for later calls rather than producing the value returned here.
        if (dataReady) {
            Logger.print("mzid: " + mzid + ", response from cache");
            requestQueue.add(adQueryRequest);
            return data;
        }

        // no cached ad: perform the request synchronously on the calling thread
        try {
            // Blocks the calling thread for the whole HTTP exchange, so this path must not run on
            // Android's main thread.
            Response response = adQueryRequest.parseNetworkResponse(network.performRequest(adQueryRequest));
            if (response.isSuccess()){
                data = (AdData) response.result;
                adQueryRequest.deliverResponse(data);
            }else {
                adQueryRequest.deliverError(response.error);
            }
        } catch (VolleyError error) {
            // Any failure, whether thrown or returned as an error response, leaves data null, so
            // the caller gets null.
            adQueryRequest.deliverError(error);
        }catch (Exception e){
            adQueryRequest.deliverError(new VolleyError(e));
        }

        return data;
    }

    @Override
    public CancelHandle loadAd(String mzid, AdLoadListener listener) {
        AdData data = null;
        if (!TextUtils.isEmpty(mzid)){
            mzid = mzid.trim();
            data = cache.getAd(mzid);
        }

        boolean dataReady = data != null;
        AdResponseListener responseListener = new AdResponseListener(listener);
        // A hit is delivered immediately, yet the request below still runs. With ignoreCache true
        // it only refills the cache, and it is built with the same responseListener.
        if (dataReady) {
            Logger.print("mzid: " + mzid + ", response from cache");
            deliverCached(data, responseListener);
        }

        Mzsdk.AdRequest request = AdRequestFactory.create(context, mzid);
        AdQueryRequest adQueryRequest = new AdQueryRequest(request, mzid, dataReady, responseListener, cache);
        requestQueue.add(adQueryRequest);
        // The request doubles as the CancelHandle, so cancelling it stops the network call; a
        // cached delivery that has already been posted is not recalled.
        return adQueryRequest;
    }

    private void deliverCached(final AdData data, final ResponseListener<AdData> listener) {
        if (listener != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted rather than called directly, so the listener runs on the main thread,
                    // and after loadAd has returned when loadAd itself runs there. The url is
                    // empty because no request produced this result.
                    listener.onSuccess("",data);
                }
            });
        }
    }


}
