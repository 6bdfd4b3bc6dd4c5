/*
 * Builds one served ad from a protobuf AdResponse, validates its material against the style, and
 * carries it through display and user events. The constructor reads only the first material group,
 * fills default icon and image sizes, and derives the label and close flag from the JSON in
 * cricleBuff. Event methods such as handleClick, onExposed and onDownloadStart update local state
 * and start trackers with the context from AdSdk. toJson and fromJson round-trip the fields for
 * DiskAdCache; fromJson goes through the private constructor and does not re-run validation.
 */
package com.meizu.advertise.plugin.cache.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.meizu.advertise.api.WebHandler;
import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.api.Mzsdk.MaterialMeta.InteractionType;
import com.meizu.advertise.plugin.api.Mzsdk.MaterialMeta.StyleType;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.MaterialValidator;
import com.meizu.advertise.plugin.exception.DataException;
import com.meizu.advertise.plugin.exception.NoAdException;
import com.meizu.advertise.plugin.track.AdTracker;
import com.meizu.advertise.plugin.track.DClickTracker;
import com.meizu.advertise.plugin.track.ExposureTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdDataImpl implements AdData {
    // 广告ID
    private String mzid;
    // 广告请求ID
    private String requestId;
    // 广告位ID
    private String slotId;
    private String adKey;
    // 附加信息(JSON)
    private String cricleBuff;

    // show的URI地址
    private HashMap<String, Integer> winNoticeUrls;
    /**
     * Set to 0 by the constructor when win-notice URLs exist; otherwise changed only through
     * setWinNoticeUrlCode, and saved in the JSON form.
     */
    private int winNoticeUrlCode;
    // click的uri地址
    private String clickUrl;
    // 点击通知的uri地址
    private HashMap<String, Integer> clickNoticeUrls;
    /**
     * Same handling as winNoticeUrlCode, for the click-notice URLs.
     */
    private int clickNoticeUrlCode;

    /**
     * Wire number of StyleType, compared with the StyleType *_VALUE constants; kept as an int so
     * it survives the JSON round trip.
     */
    private int styleType;
    /**
     * Wire number of InteractionType, which handleClick uses to choose between surfing and
     * download.
     */
    private int interactionType;

    // 原生图文
    private String title;
    /**
     * Created by the constructor only when the material has descriptions, so it is null rather
     * than empty when there are none; toJson then omits mDesc.
     */
    private ArrayList<String> descs;
    /**
     * Null when the material has no icons, as with descs.
     */
    private ArrayList<String> iconSrcs;
    /**
     * Material width or, when that is 0 or less, the style default from defaultIconSize;
     * iconHeight follows the same rule.
     */
    private int iconWidth;
    private int iconHeight;
    /**
     * Null when the material has no large images.
     */
    private ArrayList<String> imageSrcs;
    private int imageWidth;
    private int imageHeight;

    // 广告标识
    private String label;

    // 是否已经曝光
    private boolean exposed;
    // 过期时间(秒)
    private int expirationTime;
    // 是否可手动关闭
    private boolean closable;

    // 下载文件包名
    private String appPackageName;
    // 是否是首次下载
    private boolean firstDownload;

    /**
     * Throws DataException for a null response, a null material group, style or interaction type,
     * or material that MaterialValidator rejects; throws NoAdException with the response error
     * code when no ad or no material group came back. The order of the steps matters because
     * defaultIconSize and the closable check read the styleType field.
     */
    public AdDataImpl(Mzsdk.AdResponse adResponse, Mzsdk.Ad ad) throws NoAdException, DataException {
        if (adResponse == null) {
            throw new DataException("adResponse is null");
        } else if (ad == null) {
            throw new NoAdException(adResponse.getErrorCode());
        } else if (ad.getMetaGroupCount() <= 0) {
            throw new NoAdException(adResponse.getErrorCode());
        }

        // Only the first material group is read; any further groups are ignored.
        Mzsdk.MaterialMeta materialMeta = ad.getMetaGroup(0);
        if (materialMeta == null) {
            throw new DataException("materialMeta is null");
        }

        Mzsdk.MaterialMeta.StyleType materialMetaStyleType = materialMeta.getStyleType();
        if (materialMetaStyleType == null) {
            throw new DataException("styleType is null");
        }

        Mzsdk.MaterialMeta.InteractionType materialMetaInteractionType = materialMeta.getInteractionType();
        if (materialMetaInteractionType == null) {
            throw new DataException("interactionType is null");
        }

        // 广告ID
        mzid = ad.getMzid();
        // 广告请求ID
        requestId = adResponse.getRequestId();
        // 广告位ID
        slotId = ad.getAdslotId();
        adKey = ad.getAdKey();
        // 附加信息(JSON)
        ByteString cricleBuffBytes = ad.getCricleBuff();
        // If the bytes are null, cricleBuff stays null.
        if (cricleBuffBytes != null) {
            cricleBuff = cricleBuffBytes.toStringUtf8();
        }

        // 过期时间
        expirationTime = ad.getExpirationTime();

        // Stored as wire numbers; the enum itself is still what gets passed to MaterialValidator
        // below.
        styleType = materialMetaStyleType.getNumber();
        interactionType = materialMetaInteractionType.getNumber();

        // 原生图文
        title = materialMeta.getTitle().toStringUtf8();

        // The list is created only when the count is above 0, so MaterialValidator sees null and
        // throws "desc is empty" for styles that need descriptions.
        int descCount = materialMeta.getDescriptionCount();
        if (descCount > 0) {
            descs = new ArrayList<>();
            for (int i = 0; i < descCount; i++) {
                descs.add(materialMeta.getDescription(i).toStringUtf8());
            }
        }

        int iconSrcCount = materialMeta.getIconSrcCount();
        if (iconSrcCount > 0) {
            iconSrcs = new ArrayList<>();
            for (int i = 0; i < iconSrcCount; i++) {
                iconSrcs.add(materialMeta.getIconSrc(i));
            }
        }

        // Each side is filled independently: for LEFT_TITLE_RIGHT_ICON with width 0 and height 50,
        // the result is 96 x 50. defaultIconSize reads the styleType field assigned above.
        int materialIconWidth = materialMeta.getMaterialIconWidth();
        int materialIconHeight = materialMeta.getMaterialIconHeight();
        if (materialIconWidth <= 0 || materialIconHeight <= 0) {
            Pair<Integer, Integer> size = defaultIconSize();
            if (materialIconWidth <= 0) {
                materialIconWidth = size.first;
            }
            if (materialIconHeight <= 0) {
                materialIconHeight = size.second;
            }
        }
        iconWidth = materialIconWidth;
        iconHeight = materialIconHeight;

        int imageSrcCount = materialMeta.getImageSrcCount();
        if (imageSrcCount > 0) {
            imageSrcs = new ArrayList<>();
            for (int i = 0; i < imageSrcCount; i++) {
                imageSrcs.add(materialMeta.getImageSrc(i));
            }
        }

        // 未给出尺寸时：宽 -1 (MATCH_PARENT)，高 -2 (WRAP_CONTENT)
        int materialWidth = materialMeta.getMaterialWidth();
        imageWidth = materialWidth > 0 ? materialWidth : -1;
        int materialHeight = materialMeta.getMaterialHeight();
        imageHeight = materialHeight > 0 ? materialHeight : -2;

        // Runs after all lists and sizes are set; its true result is ignored because a failure
        // arrives only as a DataException that leaves the constructor.
        MaterialValidator.validate(materialMetaStyleType, title, descs, iconSrcs, imageSrcs);

        // label comes from the "label" key of the cricleBuff JSON; a missing key, an empty value
        // or a parse failure, whose exception is dropped, gives the fixed default label.
        String labelValue = null;
        try {
            JSONObject jsonObject = new JSONObject(cricleBuff);
            labelValue = jsonObject.optString("label");
        } catch (Exception e) {
        }
        label = TextUtils.isEmpty(labelValue) ? "广告" : labelValue;

        // 样式11和13始终可手动关闭
        if (styleType == StyleType.BANNER_IMAGE_VALUE || styleType == StyleType.INTERSTITIAL_IMAGE_VALUE) {
            closable = true;
        } else {
            // For other styles the ad is closable only when showClose is exactly 1; optInt gives 0
            // for a missing key, and a parse failure is logged and leaves closable false.
            try {
                JSONObject jsonObject = new JSONObject(cricleBuff);
                int closeValue = jsonObject.optInt("showClose");
                closable = closeValue == 1;
            } catch (Exception e) {
                Logger.error("showClose exception", e);
            }
        }

        // show的URI地址
        int winNoticeCount = materialMeta.getWinNoticeUrlCount();
        // Every URL maps to 0, and a repeated URL collapses into one HashMap key, so three URLs
        // with one duplicate give two entries.
        if (winNoticeCount > 0) {
            winNoticeUrls = new HashMap<>();
            for (int i = 0; i < winNoticeCount; i++) {
                winNoticeUrls.put(materialMeta.getWinNoticeUrl(i), 0);
            }
            winNoticeUrlCode = 0;
        }

        clickUrl = materialMeta.getClickUrl();

        // 点击通知的uri地址
        int clickNoticeCount = materialMeta.getClickNoticeUrlCount();
        // Built the same way as the win-notice map; stays null when there are no click-notice
        // URLs.
        if (clickNoticeCount > 0) {
            clickNoticeUrls = new HashMap<>();
            for (int i = 0; i < clickNoticeCount; i++) {
                clickNoticeUrls.put(materialMeta.getClickNoticeUrl(i), 0);
            }
            clickNoticeUrlCode = 0;
        }

        appPackageName = materialMeta.getAppPackage();
        Logger.debug("mDownloadPackageName: " + appPackageName);
    }

    /**
     * Used only by fromJson, which then assigns each field directly.
     */
    private AdDataImpl() {
    }

    // 按样式返回默认图标尺寸
    private Pair<Integer, Integer> defaultIconSize() {
        // The pair holds width first and height second; because this switches on the int styleType
        // field, the constructor must set that field before calling here.
        switch (styleType) {
            // Any other style gives 0 x 0.
            case StyleType.ICON_TITLE_DESC_VALUE:
                return new Pair<>(86, 86);
            case StyleType.TITLE_ICON_DESC_IMAGE_VALUE:
                return new Pair<>(36, 36);
            case StyleType.LEFT_TITLE_RIGHT_ICON_VALUE:
                return new Pair<>(96, 72);
            case StyleType.LEFT_ICON_RIGHT_TITLE_VALUE:
                return new Pair<>(96, 72);
            default:
                return new Pair<>(0, 0);
        }
    }

    @Override
    public String getMzid() {
        return mzid;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    @Override
    public String getAdKey() {
        return adKey;
    }

    @Override
    public String getCricleBuff() {
        return cricleBuff;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public List<String> getIconSrcs() {
        return iconSrcs;
    }

    @Override
    public List<String> getImageSrcs() {
        return imageSrcs;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * SURFING goes to the SDK action handler and DOWNLOAD to WebHandler.startDownload; any other
     * interaction type opens nothing but is still tracked. A click that comes before any exposure
     * first calls onExposed, so the exposure tracker is started before the click tracker.
     */
    @Override
    public void handleClick() {
        Context context = AdSdk.getContext();

        if (InteractionType.SURFING_VALUE == interactionType) {
            AdSdk.getActionHandler().handle(this, null);
        } else if (InteractionType.DOWNLOAD_VALUE == interactionType) { /* 下载应用 */
            WebHandler.startDownload(context, this);
        }

        if (!exposed) {
            Logger.warn("invoke onClick before onExposed");
            onExposed();
        }

        new DClickTracker(context, this).start();
    }

    @Override
    public boolean isExposed() {
        return this.exposed;
    }

    /**
     * The flag only ever goes from false to true, but an ExposureTracker is started on every call,
     * including repeats.
     */
    @Override
    public void onExposed() {
        if (!this.exposed) {
            this.exposed = true;
        }

        Context context = AdSdk.getContext();

        new ExposureTracker(context, this).start();
    }

    /**
     * Sends one CLOSE tracking event and changes no local state.
     */
    @Override
    public void onClose() {
        Context context = AdSdk.getContext();

        new AdTracker(context, this, Mzsdk.AdTracking.TrackType.CLOSE).sendTracking();
    }

    @Override
    public String getAppPackageName() {
        return appPackageName;
    }

    @Override
    public boolean isFirstDownload() {
        return firstDownload;
    }

    /**
     * getPackageInfo throws when the package is not installed, and the catch turns that into
     * firstDownload = true; an installed package gives false. Until this runs, isFirstDownload
     * reports false for a freshly built ad, or whatever fromJson restored. The DOWNLOAD event is
     * sent after the flag is set.
     */
    @Override
    public void onDownloadStart() {
        try {
            PackageInfo packageInfo = AdSdk.getContext().getPackageManager().getPackageInfo(appPackageName, 0);
            firstDownload = packageInfo == null;
        } catch (Exception e) {
            firstDownload = true;
        }

        Context context = AdSdk.getContext();

        new AdTracker(context, this, Mzsdk.AdTracking.TrackType.DOWNLOAD).sendTracking();
    }

    @Override
    public void onDownloadCompleted() {
        Context context = AdSdk.getContext();

        new AdTracker(context, this, Mzsdk.AdTracking.TrackType.DOWNLOAD_COMPLETED).sendTracking();
    }

    @Override
    public void onInstallCompleted() {
        Context context = AdSdk.getContext();

        new AdTracker(context, this, Mzsdk.AdTracking.TrackType.INSTALL_COMPLETED).sendTracking();
    }

    @Override
    public int getIconWidth() {
        return iconWidth;
    }

    @Override
    public int getIconHeight() {
        return iconHeight;
    }

    @Override
    public int getImageWidth() {
        return imageWidth;
    }

    @Override
    public int getImageHeight() {
        return imageHeight;
    }

    @Override
    public Map<String, Integer> getWinNoticeUrls() {
        return winNoticeUrls;
    }

    public int getWinNoticeUrlCode() {
        return winNoticeUrlCode;
    }

    public void setWinNoticeUrlCode(int winNoticeUrlCode) {
        this.winNoticeUrlCode = winNoticeUrlCode;
    }

    @Override
    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public Map<String, Integer> getClickNoticeUrls() {
        return clickNoticeUrls;
    }

    public int getClickNoticeUrlCode() {
        return clickNoticeUrlCode;
    }

    public void setClickNoticeUrlCode(int clickNoticeUrlCode) {
        this.clickNoticeUrlCode = clickNoticeUrlCode;
    }

    @Override
    public int getStyleType() {
        return styleType;
    }

    /**
     * True for ONLY_IMAGE as well as BANNER_IMAGE and INTERSTITIAL_IMAGE, so a banner-image ad
     * counts as interstitial here, while isBannerStyle covers the two side-by-side icon and title
     * styles.
     */
    @Override
    public boolean isInterstitialStyle() {
        return styleType == StyleType.ONLY_IMAGE_VALUE || styleType == StyleType.BANNER_IMAGE_VALUE
                || styleType == StyleType.INTERSTITIAL_IMAGE_VALUE;
    }

    @Override
    public boolean isBannerStyle() {
        return styleType == StyleType.LEFT_ICON_RIGHT_TITLE_VALUE || styleType == StyleType.LEFT_TITLE_RIGHT_ICON_VALUE;
    }

    @Override
    public int getInteractionType() {
        return interactionType;
    }

    /**
     * Compares whole seconds since the epoch with expirationTime: with expirationTime 1000 the ad
     * expires at 1001 s, and equality still counts as valid. A value of 0, which fromJson gives
     * when the key is missing, makes the ad expired.
     */
    @Override
    public boolean isExpired() {
        long currentTime = System.currentTimeMillis() / 1000;
        Logger.debug("currentTime: " + currentTime + ", mExpirationTime: " + expirationTime);
        return currentTime > expirationTime;
    }

    @Override
    public boolean isClosable() {
        return closable;
    }

    /**
     * Keys carry an m prefix and must match the ones fromJson reads. JSONObject.put with a null
     * value removes the key, so null strings are left out, and null maps and lists are skipped
     * explicitly. Any exception is logged and yields null.
     */
    @Override
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mMzid", mzid);
            jsonObject.put("mRequestId", requestId);
            jsonObject.put("mSlotId", slotId);
            jsonObject.put("mAdKey", adKey);
            jsonObject.put("mCricleBuff", cricleBuff);
            if (winNoticeUrls != null) {
                JSONObject urls = new JSONObject();
                java.util.Iterator<String> iter = winNoticeUrls.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    urls.put(key, winNoticeUrls.get(key));
                }
                jsonObject.put("mWinNoticeUrl", urls);
            }
            jsonObject.put("mWinNoticeUrlCode", winNoticeUrlCode);
            jsonObject.put("mClickUrl", clickUrl);
            if (clickNoticeUrls != null) {
                JSONObject urls = new JSONObject();
                java.util.Iterator<String> iter = clickNoticeUrls.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    urls.put(key, clickNoticeUrls.get(key));
                }
                jsonObject.put("mClickNoticeUrl", urls);
            }
            jsonObject.put("mClickNoticeUrlCode", clickNoticeUrlCode);
            jsonObject.put("mStyleType", styleType);
            jsonObject.put("mInteractionType", interactionType);
            jsonObject.put("mTitle", title);
            if (descs != null) {
                JSONArray values = new JSONArray();
                for (String item : descs) {
                    values.put(item);
                }
                jsonObject.put("mDesc", values);
            }
            if (iconSrcs != null) {
                JSONArray values = new JSONArray();
                for (String item : iconSrcs) {
                    values.put(item);
                }
                jsonObject.put("mIcon", values);
            }
            jsonObject.put("mIconWidth", iconWidth);
            jsonObject.put("mIconHeight", iconHeight);
            if (imageSrcs != null) {
                JSONArray values = new JSONArray();
                for (String item : imageSrcs) {
                    values.put(item);
                }
                jsonObject.put("mImage", values);
            }
            jsonObject.put("mImageWidth", imageWidth);
            jsonObject.put("mImageHeight", imageHeight);
            jsonObject.put("mLabel", label);
            jsonObject.put("mExposed", exposed);
            jsonObject.put("mExpirationTime", expirationTime);
            jsonObject.put("mClosable", closable);
            jsonObject.put("mDownloadPackageName", appPackageName);
            jsonObject.put("mFirstDownload", firstDownload);
            return jsonObject.toString();
        } catch (Exception e) {
            Logger.error("to json fail", e);
            return null;
        }
    }

    /**
     * Mirrors the keys of toJson: missing strings become null, missing numbers 0 and missing
     * booleans false, so an entry without mExpirationTime reads as expired. Returns null on
     * malformed input. Notice-URL map values are read back with optInt.
     */
    public static AdDataImpl fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            AdDataImpl data = new AdDataImpl();

            data.mzid = jsonObject.optString("mMzid", null);
            data.requestId = jsonObject.optString("mRequestId", null);
            data.slotId = jsonObject.optString("mSlotId", null);
            data.adKey = jsonObject.optString("mAdKey", null);
            data.cricleBuff = jsonObject.optString("mCricleBuff", null);
            JSONObject urls0 = jsonObject.optJSONObject("mWinNoticeUrl");
            if (urls0 != null) {
                data.winNoticeUrls = new HashMap<>();
                java.util.Iterator<String> iter = urls0.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    int value = urls0.optInt(key);
                    data.winNoticeUrls.put(key, value);
                }
            }
            data.winNoticeUrlCode = jsonObject.optInt("mWinNoticeUrlCode");
            data.clickUrl = jsonObject.optString("mClickUrl", null);
            JSONObject urls1 = jsonObject.optJSONObject("mClickNoticeUrl");
            if (urls1 != null) {
                data.clickNoticeUrls = new HashMap<>();
                java.util.Iterator<String> iter = urls1.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    int value = urls1.optInt(key);
                    data.clickNoticeUrls.put(key, value);
                }
            }
            data.clickNoticeUrlCode = jsonObject.optInt("mClickNoticeUrlCode");
            data.styleType = jsonObject.optInt("mStyleType");
            data.interactionType = jsonObject.optInt("mInteractionType");
            data.title = jsonObject.optString("mTitle", null);
            JSONArray descs = jsonObject.optJSONArray("mDesc");
            if (descs != null) {
                data.descs = new ArrayList<>();
                for (int i = 0; i < descs.length(); i++) {
                    data.descs.add(descs.optString(i, null));
                }
            }
            JSONArray iconSrcs = jsonObject.optJSONArray("mIcon");
            if (iconSrcs != null) {
                data.iconSrcs = new ArrayList<>();
                for (int i = 0; i < iconSrcs.length(); i++) {
                    data.iconSrcs.add(iconSrcs.optString(i, null));
                }
            }
            data.iconWidth = jsonObject.optInt("mIconWidth");
            data.iconHeight = jsonObject.optInt("mIconHeight");
            JSONArray imageSrcs = jsonObject.optJSONArray("mImage");
            if (imageSrcs != null) {
                data.imageSrcs = new ArrayList<>();
                for (int i = 0; i < imageSrcs.length(); i++) {
                    data.imageSrcs.add(imageSrcs.optString(i, null));
                }
            }
            data.imageWidth = jsonObject.optInt("mImageWidth");
            data.imageHeight = jsonObject.optInt("mImageHeight");
            // A missing label falls back to the same default text that the constructor uses.
            data.label = jsonObject.optString("mLabel", "广告");
            data.exposed = jsonObject.optBoolean("mExposed");
            data.expirationTime = jsonObject.optInt("mExpirationTime");
            data.closable = jsonObject.optBoolean("mClosable");
            // Without a fallback argument, optString returns an empty string rather than null when
            // the key is missing.
            data.appPackageName = jsonObject.optString("mDownloadPackageName");
            data.firstDownload = jsonObject.optBoolean("mFirstDownload");
            return data;
        } catch (Exception e) {
            Logger.error("from json fail", e);
            return null;
        }
    }
}
