package com.meizu.advertise.plugin.net;

/**
 * 较 volley 封装的 Listener。
 */
public interface ResponseListener<T> {

    /**
     * The url passed is the request url, so one listener can tell its requests apart.
     */
    void onSuccess(String url, T response);

    /**
     * 请求失败
     *
     * @param url 请求的url
     * @param httpCode 返回的httpCode
     * @param error 返回的异常
     */
    void onFailure(String url, int httpCode, Exception error);
}
