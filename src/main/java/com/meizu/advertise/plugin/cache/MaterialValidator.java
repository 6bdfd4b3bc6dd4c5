/*
 * Checks that an ad carries the material its display style requires, mapping each StyleType to a
 * combination of title, description, icon and image checks. Each check throws DataException naming
 * the first missing piece instead of returning false, so a call either returns true or throws.
 */
package com.meizu.advertise.plugin.cache;

import android.text.TextUtils;

import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.exception.DataException;

import java.util.List;

/**
 * 验证不同样式的素材是否完整
 */
public class MaterialValidator {
    /**
     * Expects a non-null styleType, since a switch on a null enum throws NullPointerException;
     * AdDataImpl checks for null before calling. Checks are joined with &&, so the first failing
     * one throws and later ones never run: for TITLE_IMAGE with an empty title and no images, the
     * message is "title is empty". Any style constant not listed here throws "unknown style type".
     */
    public static boolean validate(Mzsdk.MaterialMeta.StyleType styleType, String title, List<String> descs, List<String> iconSrcs, List<String> imageSrcs) throws DataException {
        boolean isValid;

        switch (styleType) {
            case TITLE_DESC: //标题_描述
                isValid = validateTitle(title) && validateDesc(descs);
                break;
            case ICON_TITLE_DESC: //图标_标题_描述
                isValid = validateTitle(title) && validateDesc(descs) && validateIcon(iconSrcs);
                break;
            case ONLY_IMAGE: //大图
                isValid = validateImage(imageSrcs);
                break;
            case TITLE_IMAGE: //标题_大图
                isValid = validateTitle(title) && validateImage(imageSrcs);
                break;
            case TITLE_DESC_IMAGE: //标题_描述_大图
                isValid = validateTitle(title) && validateDesc(descs) && validateImage(imageSrcs);
                break;
            case TITLE_ICON_DESC_IMAGE: //标题_图标_描述_大图
                isValid = validateTitle(title) && validateDesc(descs) && validateIcon(iconSrcs) && validateImage(imageSrcs);
                break;
            case ONLY_TITLE: //纯文本标题
                isValid = validateTitle(title);
                break;
            case LEFT_TITLE_RIGHT_ICON: //左文右图
                isValid = validateTitle(title) && validateIcon(iconSrcs);
                break;
            case UP_IMAGE_DOWN_TITLE: //上图下文
                isValid = validateTitle(title) && validateImage(imageSrcs);
                break;
            case LEFT_ICON_RIGHT_TITLE: //左图右文
                isValid = validateTitle(title) && validateIcon(iconSrcs);
                break;
            case INTERSTITIAL_IMAGE: //插屏
                isValid = validateImage(imageSrcs);
                break;
            case BANNER_IMAGE: //Banner
                isValid = validateImage(imageSrcs);
                break;
            case SPLASH_IMAGE: //开屏
                isValid = validateImage(imageSrcs);
                break;
            default:
                throw new DataException("unknown style type");
        }

        return isValid;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty.
     */
    public static boolean validateTitle(String title) throws DataException {
        if (TextUtils.isEmpty(title)) {
            throw new DataException("title is empty");
        }

        return true;
    }

    /**
     * The list must be non-null and non-empty, and every element must be non-empty too: ["a", ""]
     * fails on its second element.
     */
    public static boolean validateDesc(List<String> descs) throws DataException {
        if (descs == null || descs.isEmpty()) {
            throw new DataException("desc is empty");
        }
        for (String str : descs) {
            if (TextUtils.isEmpty(str)) {
                throw new DataException("desc is empty");
            }
        }

        return true;
    }

    /**
     * Same rule as validateDesc, applied to icon URLs.
     */
    public static boolean validateIcon(List<String> icons) throws DataException {
        if (icons == null || icons.isEmpty()) {
            throw new DataException("icon is empty");
        }
        for (String str : icons) {
            if (TextUtils.isEmpty(str)) {
                throw new DataException("icon is empty");
            }
        }

        return true;
    }

    /**
     * Same rule as validateDesc, applied to large-image URLs.
     */
    public static boolean validateImage(List<String> images) throws DataException {
        if (images == null || images.isEmpty()) {
            throw new DataException("image is empty");
        }
        for (String str : images) {
            if (TextUtils.isEmpty(str)) {
                throw new DataException("image is empty");
            }
        }

        return true;
    }
}
