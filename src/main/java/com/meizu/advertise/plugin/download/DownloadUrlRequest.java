/*
 * Volley GET request that asks a download endpoint, chosen by type, for a package's download
 * details and yields a DownloadResult. The URL is fixed in the constructor. buildUrl gathers the
 * package name, version code and device identifiers, signs them with sign and the key picked by
 * type, and appends the signature as a query parameter. parseNetworkResponse accepts only replies
 * whose code is 200 and that carry a value. Results and failures go to a ResponseListener.
 */
package com.meizu.advertise.plugin.download;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.net.ResponseListener;
import com.meizu.advertise.plugin.util.DeviceInfo;
import com.meizu.advertise.plugin.util.HexDigest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadUrlRequest extends Request<DownloadResult> {
    // encoded signing keys: a random seed followed by masked key words
    public static long[] appKey = new long[]{0L,0L,0L};
    public static long[] gameKey = new long[]{0L,0L,0L};
    /**
     * May be null; both delivery paths then do nothing.
     */
    private ResponseListener<DownloadResult> listener;
    public DownloadUrlRequest(int type, String packageName, int versionCode,Context context, ResponseListener<DownloadResult> listener) {
        super(Method.GET, buildUrl(type, packageName, versionCode, context), null);
        this.listener = listener;
    }


    @Override
    protected Response<DownloadResult> parseNetworkResponse(NetworkResponse response) {
        DownloadResult downloadResult;
        String result = "";
        try {
            result = new String(response.data,"utf-8");
        } catch (UnsupportedEncodingException e) {
            result = new String(response.data);
        }
        Logger.print("response: " + result);

        try {
            downloadResult = DownloadResult.parse(result);
            // A JSON reply whose code is not 200, or that has no value, becomes a VolleyError
            // whose message is the raw body. Text that cannot be parsed becomes a ParseError.
            if (downloadResult != null && downloadResult.getCode() == 200 && downloadResult.getValue() != null)
                return Response.success(downloadResult, HttpHeaderParser.parseCacheHeaders(response));
            else
                return Response.error(new VolleyError(result));
        }catch (Exception e){
            return Response.error(new ParseError(e));
        }
    }


    @Override
    protected void deliverResponse(DownloadResult result) {
        notifySuccess(result);
    }

    protected void notifySuccess(DownloadResult result) {
        if (listener != null)
            listener.onSuccess(getUrl(),result);
    }

    public void deliverError(VolleyError error) {
        if (listener != null){
            // 500 is reported when the error carries no HTTP response, as with Volley timeouts or
            // connection failures.
            int code = 500;
            if (error.networkResponse != null)
                code = error.networkResponse.statusCode;
            listener.onFailure(getUrl(),code,error);
        }
    }

    private static String buildUrl(int pluginType, String packageName, int versionCode, Context context) {
        String url = null;
        HashMap<String,String> signMap = new HashMap<>();
        signMap.put("package_name", packageName);
        signMap.put("version_code", String.valueOf(versionCode));
        signMap.put("sn", String.valueOf(DeviceInfo.getSerialNo(context)));
        signMap.put("imei", String.valueOf(DeviceInfo.getImei(context)));
        long[] key;
        // Type 0 signs with appKey, and every other type signs with gameKey.
        if (pluginType == 0){
            key = appKey;
        }else {
            key = gameKey;
        }

        // Only package_name, version_code, sn and imei are signed; the source, category_id,
        // page_id and expand parameters are added unsigned.
        String sign = sign(signMap, key);
        signMap.put("sign", sign);
        try {
            // Type 1 selects the game endpoint, and every other type selects the app endpoint.
            String base = pluginType == 1 ? "https://game-api.example/games/public/download" : "https://app-api.example/apps/public/download";
            // Values are URL-encoded here but were signed unencoded. The signature is hex text, so
            // it is appended without encoding.
            url = base + "?" + "package_name" + '=' + URLEncoder.encode(packageName,"utf-8") + '&' +
                    "source" + "=1" + '&' +
                    "version_code" + '=' + URLEncoder.encode(String.valueOf(versionCode),"utf-8") + '&' +
                    "sn" + '=' + URLEncoder.encode(String.valueOf(DeviceInfo.getSerialNo(context)), "utf-8") + '&' +
                    "imei" + '=' + URLEncoder.encode(String.valueOf(DeviceInfo.getImei(context)), "utf-8") + '&' +
                    "sign" + '=' + sign + "&category_id=0&page_id=101&expand=0";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to an empty URL, which is what the constructor then passes to Request.
            url = "";
        }

        return url;
    }

    // signs the sorted "key=value" pairs joined by '&', followed by ':' and the decoded key
    public static String sign(HashMap<String, String> signMap, long[] key) {
        String result = null;
        // A null or empty map yields a null signature.
        if(null != signMap && !signMap.isEmpty()) {
            List<String> paramNameValueList = new ArrayList<>();
            for (Map.Entry<String, String> entry : signMap.entrySet()) {
                paramNameValueList.add(entry.getKey() + "=" + entry.getValue());
            }
            // Sorting the whole "key=value" strings orders these four by key name. For example,
            // package_name=a, version_code=3, sn=s and imei=i join as
            // imei=i&package_name=a&sn=s&version_code=3 before the ':' and the key are appended.
            Collections.sort(paramNameValueList);
            StringBuilder builder = new StringBuilder();
            boolean isFirst = true;
            for (String param : paramNameValueList) {
                if(isFirst) {
                    isFirst = false;
                } else {
                    builder.append('&');
                }
                builder.append(param);
            }
            String keyString = new SignKey(key).toString();
            builder.append(':').append(keyString);
            // The digest is taken over the UTF-8 bytes of the joined text and returned as hex by
            // HexDigest.md5Hex.
            result = HexDigest.md5Hex(builder.toString().getBytes(StandardCharsets.UTF_8));
        }

        return result;
    }

}
