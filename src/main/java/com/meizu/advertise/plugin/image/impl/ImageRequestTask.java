/*
 * Volley image request that doubles as an ImageTask, whose cancel is Volley's own Request.cancel,
 * and reports to a ResponseListener instead of Volley's listeners. Bitmaps are decoded at full
 * size in RGB_565. The byte count and network time of each response are recorded before decoding.
 */
package com.meizu.advertise.plugin.image.impl;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.meizu.advertise.plugin.image.ImageTask;
import com.meizu.advertise.plugin.net.ResponseListener;

/**
 * <p>图片请求异步任务</p>
 */
public class ImageRequestTask extends ImageRequest implements ImageTask {

    private long responseSize;
    private long networkTimeMs;
    private ResponseListener<Bitmap> listener;

    public ImageRequestTask(String url, ResponseListener<Bitmap> listener) {
        // Null Volley listeners are passed because deliverResponse and deliverError are
        // overridden; a max width and height of 0 mean Volley applies no downscaling.
        super(url, null, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, null);
        this.listener = listener;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        if (response.data != null) {
            responseSize = response.data.length;
        }
        networkTimeMs = response.networkTimeMs;
        return super.parseNetworkResponse(response);
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        if (listener != null) {
            listener.onSuccess(getUrl(), response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // 500 is reported when the error carries no HTTP response, as with a timeout or no
        // connection.
        int httpCode = 500;
        if (error.networkResponse != null) {
            httpCode = error.networkResponse.statusCode;
        }

        if (listener != null) {
            listener.onFailure(getUrl(), httpCode, error);
        }
    }
}
