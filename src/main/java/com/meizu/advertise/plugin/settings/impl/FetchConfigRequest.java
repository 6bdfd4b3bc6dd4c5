/*
 * Fetches the SDK config with a Volley GET and applies the splash settings it contains while
 * parsing the response. The parsed string is used only for logging, and errors are only logged,
 * since no error listener is passed to the request.
 */
package com.meizu.advertise.plugin.settings.impl;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.AdSdk;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class FetchConfigRequest extends Request<String> {
    private static final String CONFIG_URL = "http://api-flow.adplatform.example/sdk/config";

    public FetchConfigRequest() {
        super(Request.Method.GET, CONFIG_URL, null);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String jsonString;
        try {
            // Uses the charset from the response headers, falling back to the platform default
            // when that charset is unsupported.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            jsonString = new String(response.data);
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject value = jsonObject.getJSONObject("value");

            // The duration arrives in seconds and is stored in milliseconds, so 5 becomes 5000;
            // values of 0 or less leave the setting unchanged. getInt throws when a key is
            // missing, which turns the response into a ParseError, and the duration is applied
            // before the count is read.
            int splashSeconds = value.getInt("_KP_DURATION");
            if (splashSeconds > 0) {
                AdSdk.getStatistics().setSplashTime((long) (splashSeconds * 1000));
            }
            int splashCount = value.getInt("_KP_DISP_TOTAL");
            if (splashCount > 0) {
                AdSdk.getStatistics().setSplashCount(splashCount);
            }

            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    protected void logResponse(String response) {
        Logger.debug("config: " + response);
    }

    @Override
    public void deliverError(VolleyError error) {
        Logger.error("config error", error);
    }

    @Override
    protected void deliverResponse(String response) {
        logResponse(response);
    }
}
