/*
 * Holds themed style settings for an ad's title, icon, image and label, each with separate day and
 * night values, and applies them to a SingleAdView. The constructor loads the title, icon and
 * image values from named resources, where each night value comes from the same name plus a _night
 * suffix. The label style starts unset and is filled only by applyLabelStyle, from the ad's
 * interstitial flag, without overwriting values already set through getLabelStyle. applyStyles
 * then reads the current night-mode configuration and pushes the matching values onto each subview
 * the ad view provides.
 */
package com.meizu.advertise.plugin.view.style;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.advertise.resource.ResourceHelper;
import com.meizu.advertise.plugin.api.adview.SingleAdView;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.view.element.AdLabelLayout;
import com.meizu.advertise.plugin.view.style.impl.ColorStyleImpl;
import com.meizu.advertise.plugin.view.style.impl.IconStyleImpl;
import com.meizu.advertise.plugin.view.style.impl.ImageStyleImpl;
import com.meizu.advertise.plugin.view.style.impl.TextStyleImpl;
import com.meizu.advertise.plugin.views.RatioRoundCornerImageView;
import com.meizu.advertise.plugin.views.RoundCornerImageView;

public class StyleManager {
    //共有属性
    private Context context;

    //标题属性
    private ThemedTextStyle titleStyle;

    //图标属性
    private ThemedIconStyle iconStyle;

    //广告图片属性
    private ThemedImageStyle imageStyle;

    //广告标识
    private ThemedColorStyle labelStyle;


    public StyleManager(Context context) {
        this.context = context;
        init();
    }

    /**
     * Calling init again replaces all four style objects, discarding any values set through the
     * getters, including label values.
     */
    public void init() {
        titleStyle = new TextStyleImpl();
        // Title text size is later applied in sp; TextStyleImpl accepts only sp or dip here.
        titleStyle.setUnit(TypedValue.COMPLEX_UNIT_SP);
        applyColor(titleStyle, "mz_ad_title_text_color");
        applyAlpha(titleStyle, "mz_ad_title_alpha");
        applyBackgroundColor(titleStyle, "mz_ad_title_background_color");

        iconStyle = new IconStyleImpl();
        applyAlpha(iconStyle, "mz_ad_icon_alpha");
        applyBackgroundColor(iconStyle, "mz_ad_icon_background_color");
        applyRadius(iconStyle, "mz_ad_icon_radius");
        applyDefaultImage(iconStyle, "mz_ad_default_img");

        imageStyle = new ImageStyleImpl();
        applyAlpha(imageStyle, "mz_ad_image_alpha");
        applyBackgroundColor(imageStyle, "mz_ad_image_background_color");
        applyRadius(imageStyle, "mz_ad_image_radius");
        applyDefaultImage(imageStyle, "mz_ad_default_img");

        // The label style is left with every value at -1 or the empty drawable, so applyLabelStyle
        // can tell which values a caller has already set.
        labelStyle = new ColorStyleImpl();
    }

    /**
     * Fills only label values still unset, so values a caller set through getLabelStyle take
     * precedence. Interstitial ads get a black background drawable with white text; all others get
     * a white background with black text. The day and night slots receive the same values.
     */
    public void applyLabelStyle(AdData adData) {
        boolean isInterstitial = adData.isInterstitialStyle();
        Drawable labelBg;
        if (isInterstitial) {
            labelBg = getDrawableRes("mz_ad_label_bg_black");
        } else {
            labelBg = getDrawableRes("mz_ad_label_bg_white");
        }
        // A background counts as unset only when both the drawable is empty and the color is -1;
        // DefaultStyle.setBackground then also resets the color to -1.
        if (labelStyle.getBackground(true) == ThemedStyle.emptyDrawable && labelStyle.getBackgroundColor(true) == -1) {
            labelStyle.setBackground(true, labelBg);
        }
        if (labelStyle.getBackground(false) == ThemedStyle.emptyDrawable && labelStyle.getBackgroundColor(false) == -1) {
            labelStyle.setBackground(false, labelBg);
        }
        int labelColor;
        if (isInterstitial) {
            labelColor = getColorRes("mz_ad_label_text_color_white");
        } else {
            labelColor = getColorRes("mz_ad_label_text_color_black");
        }
        if (labelStyle.getColor(true) == -1) {
            labelStyle.setColor(true, labelColor);
        }
        if (labelStyle.getColor(false) == -1) {
            labelStyle.setColor(false, labelColor);
        }

        // The label alpha comes from a float resource, read with getDimen.
        float alpha = getDimen("mz_ad_label_alpha");
        if (labelStyle.getAlpha(true) == -1) {
            labelStyle.setAlpha(true, alpha);
        }
        if (labelStyle.getAlpha(false) == -1) {
            labelStyle.setAlpha(false, alpha);
        }

    }

    /**
     * Night mode is re-read from the configuration on every call, so a theme switch is reflected
     * at the next call. Each subview is styled only when the ad view returns it non-null.
     */
    public void applyStyles(SingleAdView adView, AdData adData, boolean hasIcon, boolean hasImage) {
        // The mask isolates the night bits: for example, uiMode 0x21 & 0x30 gives 0x20, which
        // equals UI_MODE_NIGHT_YES.
        final boolean isNightTheme = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        TextView title = adView.getTitleView();
        if (title != null) {
            setTextColor(title, titleStyle.getColor(isNightTheme));
            setAlpha(title, titleStyle.getAlpha(isNightTheme));
            // Max lines are applied only to banner-style ads, and only when the style holds a
            // positive value; TextStyleImpl keeps 0 until 1 or 2 is set.
            if (adData != null && adData.isBannerStyle()) {
                setMaxLines(title, titleStyle.getMaxLines());
            }
            setBackgroundColor(title, titleStyle.getBackgroundColor(isNightTheme));
            // The text size always comes from this resource, in the style's unit; no style field
            // overrides it.
            setTextSizeFromRes(title, titleStyle.getUnit(), "mz_ad_title_text_size_no_unit");
        }

        AdLabelLayout labelView = adView.getLabelLayout();
        if (labelView != null) {
            setTextColor(labelView.getLabelView(), labelStyle.getColor(isNightTheme));
            setTextColor(labelView.getCloseView(), labelStyle.getColor(isNightTheme));
            setAlpha(labelView, labelStyle.getAlpha(isNightTheme));
            // A set background color takes precedence over a drawable. If neither is set, the
            // label view keeps its existing background.
            if (labelStyle.getBackgroundColor(isNightTheme) != -1) {
                setBackgroundColor(labelView, labelStyle.getBackgroundColor(isNightTheme));
            } else if (labelStyle.getBackground(isNightTheme) != ThemedStyle.emptyDrawable) {
                setBackgroundDrawable(labelView, labelStyle.getBackground(isNightTheme));
            }
        }

        ImageView icon = adView.getIconView();
        if (icon != null) {
            setAlpha(icon, iconStyle.getAlpha(isNightTheme));
            setBackgroundColor(icon, iconStyle.getBackgroundColor(isNightTheme));
            // The radius is applied only when the icon view is a RoundCornerImageView. The image
            // view below always qualifies because RatioRoundCornerImageView is passed where a
            // RoundCornerImageView is expected.
            if (icon instanceof RoundCornerImageView) {
                setCornerRadius((RoundCornerImageView) icon, iconStyle.getRadius());
            }
            // When the caller reports no icon and a default drawable exists for the current theme,
            // that drawable is shown.
            if (!hasIcon && iconStyle.getDefaultImage(isNightTheme) != null) {
                icon.setImageDrawable(iconStyle.getDefaultImage(isNightTheme));
            }
        }
        RatioRoundCornerImageView image = adView.getImageView();
        if (image != null) {
            setAlpha(image, imageStyle.getAlpha(isNightTheme));
            setBackgroundColor(image, imageStyle.getBackgroundColor(isNightTheme));
            setCornerRadius(image, imageStyle.getRadius());
            if (!hasImage && imageStyle.getDefaultImage(isNightTheme) != null) {
                image.setImageDrawable(imageStyle.getDefaultImage(isNightTheme));
            }
        }
    }


    private void setTextColor(TextView view, int textColor) {
        view.setTextColor(textColor);

    }

    private void setTextSizeFromRes(TextView view, int unit, String resource) {
        float defaultSize = getDimen(resource);
        view.setTextSize(unit, defaultSize);
    }

    /**
     * Non-positive values, including the unset 0, leave the view's current max lines.
     */
    private void setMaxLines(TextView view, int maxLines) {
        if (maxLines <= 0) {
            return;
        }
        view.setMaxLines(maxLines);
    }

    /**
     * Values outside 0..1 are ignored, including the unset -1, so the view keeps its current
     * alpha.
     */
    private void setAlpha(View view, float alpha) {
        if (alpha > 1) {
            return;
        }
        if (alpha < 0) {
            return;
        }
        view.setAlpha(alpha);
    }

    private void setBackgroundColor(View view, int backgroundColor) {
        view.setBackgroundColor(backgroundColor);
    }

    private void setBackgroundDrawable(View view, Drawable background) {
        view.setBackgroundDrawable(background);
    }

    /**
     * setRadius is called only when either axis differs from the requested radius.
     */
    private void setCornerRadius(RoundCornerImageView imageView, float radius) {
        if (imageView.getRadiusX() != radius || imageView.getRadiusY() != radius) {
            imageView.setRadius(radius, radius);
        }
    }


    /**
     * Night values are read from key + "_night"; for example, mz_ad_title_text_color becomes
     * mz_ad_title_text_color_night.
     */
    private void applyColor(ThemedColorStyle style, String key) {
        style.setColor(false, getColorRes(key));
        style.setColor(true, getColorRes(key + "_night"));
    }

    private void applyAlpha(ThemedStyle style, String key) {
        style.setAlpha(false, getDimen(key));
        style.setAlpha(true, getDimen(key + "_night"));
    }

    private void applyBackgroundColor(ThemedStyle style, String key) {
        style.setBackgroundColor(false, getColorRes(key));
        style.setBackgroundColor(true, getColorRes(key + "_night"));
    }

    private void applyRadius(ThemedImageStyle style, String key) {
        style.setRadius(getDimen(key));
    }

    private void applyDefaultImage(ThemedImageStyle style, String key) {
        style.setDefaultImage(false, getDrawableRes(key));
        style.setDefaultImage(true, getDrawableRes(key + "_night"));
    }

    private int getColorRes(String resName) {
        int colorId = ResourceHelper.getColorId(context, resName);
        return context.getResources().getColor(colorId);
    }


    /**
     * Resolves references, then returns getFloat on the raw value. The result is meaningful only
     * for float-typed resources, not for dimensions carrying a unit.
     */
    private float getDimen(String resName) {
        int id = ResourceHelper.getDimenId(context, resName);
        TypedValue value = new TypedValue();
        context.getResources().getValue(id, value, true);
        return value.getFloat();
    }

    private Drawable getDrawableRes(String resName) {
        int id = ResourceHelper.getDrawableId(context, resName);
        return context.getResources().getDrawable(id);
    }


    /**
     * Returns the live style object, so changes made through it affect later applyStyles and
     * applyLabelStyle calls.
     */
    public ThemedTextStyle getTitleStyle() {
        return titleStyle;
    }


    public ThemedIconStyle getIconStyle() {
        return iconStyle;
    }

    public ThemedImageStyle getImageStyle() {
        return imageStyle;
    }


    public ThemedColorStyle getLabelStyle() {
        return labelStyle;
    }

}
