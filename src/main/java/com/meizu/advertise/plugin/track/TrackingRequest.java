/*
 * Sends a tracking request whose body is an optional AdTracking message and whose result is the
 * raw network response, passed through unparsed. parseTrackingResponse is the hook a subclass can
 * override to change that.
 */
package com.meizu.advertise.plugin.track;

import com.android.volley.NetworkResponse;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.net.ProtoRequest;
import com.meizu.advertise.plugin.net.ResponseListener;

/**
 * <p>发送监测Request</p>
 */
public class TrackingRequest extends ProtoRequest<Mzsdk.AdTracking, NetworkResponse> {

    public TrackingRequest(int method, String url, Mzsdk.AdTracking body, ResponseListener<NetworkResponse> listener) {
        super(method, url, body, listener);
    }

    protected NetworkResponse parseTrackingResponse(NetworkResponse response) throws Exception {
        return response;
    }

    @Override
    protected NetworkResponse parseResponse(NetworkResponse response) throws Exception {
        return parseTrackingResponse(response);
    }


}
