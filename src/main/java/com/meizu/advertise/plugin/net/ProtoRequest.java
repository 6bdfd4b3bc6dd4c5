/*
 * Base for Volley requests whose body is a protobuf message and whose result a subclass parses
 * from the raw response. The message is serialized in getBody and typed application/x-protobuf.
 * parseNetworkResponse hands the response to parseResponse and turns any exception into a
 * ParseError. Results and errors both go to one ResponseListener, together with the request URL
 * and an HTTP code. Volley's response cache is switched off for these requests.
 */
package com.meizu.advertise.plugin.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.protobuf.MessageLite;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过 Proto 获取数据模板类
 */
public abstract class ProtoRequest<REQUEST extends MessageLite, RESPONSE> extends Request<RESPONSE> {

    private REQUEST body;
    private ResponseListener<RESPONSE> listener;
    private Map<String, String> headers;

    public ProtoRequest(int method, String url, REQUEST body, ResponseListener<RESPONSE> listener) {
        this(method, url, null, body, listener);
    }

    /**
     * @param method POST/GET
     * @param headers 附加 header 可以为空
     * @param body protobuf对象
     */
    public ProtoRequest(int method, String url, Map<String, String> headers, REQUEST body, ResponseListener<RESPONSE> listener) {
        // No Volley error listener is given, since deliverError is overridden to reach the
        // ResponseListener.
        super(method, url, null);
        this.headers = headers;
        this.body = body;
        this.listener = listener;
        this.setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // Headers are added to the map passed to the constructor, so the caller's map gains
        // Charset and, when there is a body, Content-Type.
        headers.put("Charset", "UTF-8");// 为编码
        if (body != null) {
            headers.put("Content-Type", "application/x-protobuf");
        }
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Without a message, Volley's default body is used.
        return body == null ? super.getBody() : body.toByteArray();
    }

    @Override
    protected Response<RESPONSE> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(parseResponse(response), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception exception) {
            // A ParseError built from a cause carries no network response, so the listener gets
            // code 500.
            return Response.error(new ParseError(exception));
        }
    }

    @Override
    public String getBodyContentType() {
        return body == null ? super.getBodyContentType() : "application/x-protobuf";
    }

    @Override
    public void deliverResponse(RESPONSE response) {
        if (listener != null) {
            listener.onSuccess(getUrl(), response);
        }
    }

    /**
     * Volley 框架的回复处理
     */
    @Override
    public void deliverError(VolleyError error) {
        if (listener != null) {
            int httpCode = 500;
            if (error.networkResponse != null) {
                httpCode = error.networkResponse.statusCode;
            }
            listener.onFailure(getUrl(), httpCode, error);
        }
    }

    protected abstract RESPONSE parseResponse(NetworkResponse response) throws Exception;
}
