/*
 * Holds the JSON reply of a download lookup: a status code, a message, a redirect and an optional
 * DownloadInfo describing a package and its download sources. parse builds the whole tree in one
 * pass with the opt getters of org.json, so absent fields become 0 or an empty string instead of
 * raising errors. Malformed JSON makes the JSONObject constructor throw, and the exception
 * propagates to the caller.
 */
package com.meizu.advertise.plugin.download;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadResult {
    private int code;
    private String message;
    private String redirect;
    /**
     * Null when the reply has no object under value; DownloadUrlRequest treats that case as a
     * failure.
     */
    private DownloadInfo value;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public DownloadInfo getValue() {
        return value;
    }

    public void setValue(DownloadInfo value) {
        this.value = value;
    }

    public static DownloadResult parse(String json) throws Exception{
        DownloadResult result = new DownloadResult();

        // Example: {"code":200} gives code 200, an empty message and redirect, and a null value.
        JSONObject object = new JSONObject(json);
        result.setCode(object.optInt("code"));
        result.setMessage(object.optString("message"));
        result.setRedirect(object.optString("redirect"));

        DownloadInfo info = null;
        // optJSONObject returns null both when value is absent and when it is not an object, so
        // either case leaves info null.
        JSONObject value = object.optJSONObject("value");
        if (value != null){
            info = new DownloadInfo();
            info.setDigest(value.optString("digest"));
            info.setDownloadUrl(value.optString("download_url"));
            info.setName(value.optString("name"));
            info.setPackageName(value.optString("package_name"));
            info.setSize(value.optLong("size"));
            info.setVerifyMode(value.optInt("verify_mode"));
            info.setVersionCode(value.optInt("version_code"));

            List<DownloadInfo.DownloadSource> sources = null;
            JSONArray sourceArray = value.optJSONArray("download_urls");
            // Without a download_urls array, sources stays null, which differs from the empty list
            // produced by an empty array.
            if (sourceArray != null){
                int len = sourceArray.length();
                sources = new ArrayList<DownloadInfo.DownloadSource>(len);
                for(int i = 0 ; i < len;i++){
                    JSONObject sourceJSon = sourceArray.optJSONObject(i);
                    // A non-object entry adds null, so the list has one element per array entry
                    // and may hold nulls.
                    DownloadInfo.DownloadSource source = null;
                    if (sourceJSon != null){
                        source = new DownloadInfo.DownloadSource();
                        source.setUrl(sourceJSon.optString("url"));
                        source.setSource(sourceJSon.optString("source"));
                        source.setWeight(sourceJSon.optInt("weight"));
                    }
                    sources.add(source);
                }
            }
            info.setSources(sources);
        }
        result.setValue(info);
        return result;
    }

    /**
     * Package metadata and the primary download URL, plus the DownloadSource entries parsed from
     * download_urls. Only downloadUrl and name have getters.
     */
    public static class DownloadInfo {
        private String downloadUrl;
        private String digest;
        private String name;
        private String packageName;
        private long size;
        private int verifyMode;
        private int versionCode;
        private List<DownloadSource> sources;

        public void setDigest(String digest) {
            this.digest = digest;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setVerifyMode(int verifyMode) {
            this.verifyMode = verifyMode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public void setSources(List<DownloadSource> sources) {
            this.sources = sources;
        }

        /**
         * One entry of download_urls: a URL, a source string and an integer weight, which default
         * to empty or 0 when absent.
         */
        public static class DownloadSource{
            private String url;
            private String source;
            private int weight;

            public void setSource(String source) {
                this.source = source;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public void setWeight(int weight) {
                this.weight = weight;
            }
        }
    }

}
