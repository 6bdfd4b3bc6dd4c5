/*
 * Renders an ad with custom styles, made up of an optional title, icon, main image and label.
 * startLoad creates the StyleManager, then renderAdData applies the label style, inflates the
 * layout chosen by style type, applies styles, calls onAdStart and starts the icon and image
 * loads. Each AdImageLoadListener writes iconLoadState or imageLoadState, and checkImagesLoaded
 * turns those states into onAdReady or onError. The getLayer methods expose the StyleManager's
 * style objects so callers can customise each layer.
 */
package com.meizu.advertise.plugin.api.adview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.api.AdCloseListener;
import com.meizu.advertise.plugin.api.AdEventListener;
import com.meizu.advertise.plugin.api.AdView;
import com.meizu.advertise.plugin.api.Mzsdk.MaterialMeta.StyleType;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.MaterialValidator;
import com.meizu.advertise.plugin.exception.DataException;
import com.meizu.advertise.plugin.image.ImageLoadListener;
import com.meizu.advertise.plugin.view.element.AdLabelLayout;
import com.meizu.advertise.plugin.view.style.ThemedColorStyle;
import com.meizu.advertise.plugin.view.style.ThemedTextStyle;
import com.meizu.advertise.plugin.view.style.ThemedImageStyle;
import com.meizu.advertise.plugin.view.style.ThemedIconStyle;
import com.meizu.advertise.plugin.view.style.StyleManager;
import com.meizu.advertise.plugin.views.RatioRoundCornerImageView;
import com.meizu.advertise.resource.ResourceHelper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 可自定义样式的广告View，包含标题、图标、主图和广告标识
 */

public class SingleAdView extends AdViewBase implements AdView {

    /**
     * Each of the four view fields is null when the chosen layout lacks that id. A null view is
     * skipped during inflation, loading and the readiness check.
     */
    private TextView titleView;

    private ImageView iconView;

    private RatioRoundCornerImageView imageView;

    private AdLabelLayout labelLayout;

    /**
     * Created in startLoad; show, renderAdData and every getLayer method dereference it, so
     * calling them before startLoad throws NullPointerException.
     */
    private StyleManager styleRenderer;

    /**
     * Load state per view: 0 means not finished, 1 means loaded and -1 means failed. Only
     * AdImageLoadListener writes these values.
     */
    protected int iconLoadState = 0;
    protected int imageLoadState = 0;

    public SingleAdView(Context context, ViewGroup container, String placementId, AdEventListener eventListener) {
        super(context, container, placementId, eventListener);
    }

    public SingleAdView(Context context, ViewGroup container, AdData adData, AdEventListener eventListener) {
        super(context, container, adData, eventListener);
    }

    /**
     * Creates the StyleManager before delegating to the base load, because the rendering and style
     * methods of this class all use it.
     */
    @Override
    protected void startLoad() {

        styleRenderer = new StyleManager(getContext());

        super.startLoad();

    }

    /**
     * An absent view counts as done. Examples: with no icon view and an image state of 1, the ad
     * is ready. With an icon state of 1 and an image state of 0, neither branch runs and the ad
     * keeps waiting. With an icon state of -1, the first test fails and the second reports an
     * error.
     */
    protected void checkImagesLoaded() {

        if (!(iconView != null && iconLoadState != 1) &&
                !(imageView != null && imageLoadState != 1)) {
            onAdReady();
        } else if (iconLoadState == -1 || imageLoadState == -1) {
            onError(-1, new Exception("load image fail"));
        }

    }

    /**
     * The layout is inflated into the container before any validation, so a MaterialValidator
     * exception thrown here leaves views attached and propagates out of renderAdData.
     */
    private void inflateLayout(final AdData adData) throws Exception {

        int layoutId = getLayoutId(adData);

        ViewGroup container = getContainer();
        LayoutInflater.from(getContext()).inflate(layoutId, container, true);

        // set title
        titleView = (TextView) container.findViewById(ResourceHelper.getId(getContext(), "mz_ad_title"));
        if (titleView != null) {
            String text = adData.getTitle();
            MaterialValidator.validateTitle(text);
            // Converts full-width characters after validation, so validateTitle sees the title as
            // received.
            text = toHalfWidth(text);
            titleView.setText(text);
        }


        // set icon image
        iconView = (ImageView) container.findViewById(ResourceHelper.getId(getContext(), "mz_ad_icon"));
        if (iconView != null) {
            List<String> srcList = adData.getIconSrcs();
            MaterialValidator.validateIcon(srcList);

            int width = adData.getIconWidth();
            int height = adData.getIconHeight();
            // Icon width and height are treated as dp and converted to pixels; if either is zero
            // or negative, the layout's own size is kept.
            if (width > 0 && height > 0) {
                ViewGroup.LayoutParams params = iconView.getLayoutParams();
                params.width = dpToPx(width);
                params.height = dpToPx(height);
                iconView.setLayoutParams(params);
            }

        }

        // set image
        imageView = (RatioRoundCornerImageView) container.findViewById(ResourceHelper.getId(getContext(), "mz_ad_image"));
        if (imageView != null) {
            List<String> srcList = adData.getImageSrcs();
            MaterialValidator.validateImage(srcList);

            // init image size for first layout
            int width = adData.getImageWidth();
            int height = adData.getImageHeight();
            if (width > 0 && height > 0) {
                // Unlike the icon, these width and height values are passed unconverted, as the
                // image's own size rather than as dp.
                imageView.setImageSize(width, height);
            }

        }


        // set label layout
        labelLayout = (AdLabelLayout) container.findViewById(ResourceHelper.getId(getContext(), "mz_ad_label_view"));
        if (labelLayout != null) {
            labelLayout.bind(adData);
            labelLayout.setOnCloseListener(new CloseListener());
        }

    }

    /**
     * Closing from the label only calls onAdEnd; unlike the banner view, it does not remove or
     * hide the container.
     */
    class CloseListener implements AdCloseListener {
        @Override
        public void onClose() {
            onAdEnd();
        }
    }

    /**
     * Maps the ideographic space U+3000 (12288) to an ASCII space, and U+FF01..U+FF5E
     * (65281..65374) to ASCII by subtracting 0xFEE0 (65248). For example, full-width '!' at 65281
     * becomes 33 and full-width 'A' at 65313 becomes 65. All other characters are unchanged, and a
     * null input throws on toCharArray.
     */
    public static String toHalfWidth(String input) {

        char[] chars = input.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == 12288) {
                chars[i] = 32;
            } else if (chars[i] > 65280 && chars[i] < 65375) {
                chars[i] = (char) (chars[i] - 65248);
            }
        }

        return new String(chars);
    }


    private int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; 10 dp at density 2.75 gives 27.5, which rounds up to 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Six supported style types map to layouts. The four deprecated types with a description throw
     * a plain Exception, and the banner, splash and interstitial types throw DataException naming
     * the view they need. Any other value throws a plain Exception.
     */
    private int getLayoutId(AdData adData) throws Exception {

        int styleType = adData.getStyleType();
        switch (styleType) {
            case StyleType.ONLY_IMAGE_VALUE:
                return ResourceHelper.getLayout(getContext(), "mz_ad_view_only_image");

            case StyleType.TITLE_IMAGE_VALUE:
                return ResourceHelper.getLayout(getContext(), "mz_ad_view_title_image");

            case StyleType.UP_IMAGE_DOWN_TITLE_VALUE:
                return ResourceHelper.getLayout(getContext(), "mz_ad_view_up_image_down_title");

            case StyleType.LEFT_ICON_RIGHT_TITLE_VALUE:
                return ResourceHelper.getLayout(getContext(), "mz_ad_view_left_icon_right_title");

            case StyleType.LEFT_TITLE_RIGHT_ICON_VALUE:
                return ResourceHelper.getLayout(getContext(), "mz_ad_view_left_title_right_icon");

            case StyleType.ONLY_TITLE_VALUE:
                return ResourceHelper.getLayout(getContext(), "mz_ad_view_only_title");

            case StyleType.TITLE_DESC_VALUE:
            case StyleType.ICON_TITLE_DESC_VALUE:
            case StyleType.TITLE_DESC_IMAGE_VALUE:
            case StyleType.TITLE_ICON_DESC_IMAGE_VALUE:
                throw new Exception("style type error: deprecated style type(has desc)");

            case StyleType.BANNER_IMAGE_VALUE:
                throw new DataException("style type error: except AdView, but BannerView");

            case StyleType.SPLASH_IMAGE_VALUE:
                throw new DataException("style type error: except AdView, but SplashAd");

            case StyleType.INTERSTITIAL_IMAGE_VALUE:
                throw new DataException("style type error: except AdView, but Interstitial");

            default:
                throw new Exception("style type error: except AdView, but Unknown");
        }

    }

    @Override
    protected void renderAdData(AdData adData) throws Exception {

        // This step needs only the ad data, so it can run before any view exists.
        styleRenderer.applyLabelStyle(adData);

        // inflate layout
        inflateLayout(adData);

        // Runs while both load states are still 0, so the first styling treats the icon and image
        // as not loaded. show re-reads the states on every call.
        show();

        onAdStart();

        // load icon
        boolean hasImage = false;
        // Only the first icon source and the first image source are loaded.
        if (iconView != null) {
            hasImage = true;
            AdImageLoadListener listener = new AdImageLoadListener(this, iconView, 1);
            loadImage(adData.getIconSrcs().get(0), listener);
        }

        // load image
        if (imageView != null) {
            hasImage = true;
            AdImageLoadListener listener = new AdImageLoadListener(this, imageView, 2);
            loadImage(adData.getImageSrcs().get(0), listener);
        }

        // nothing to wait for, ready at once
        if (!hasImage) {
            onAdReady();
        }

    }

    @Override
    public void show() {
        // Uses the adData field inherited from the base class and passes whether each image has
        // loaded.
        styleRenderer.applyStyles(this, adData, iconLoadState == 1, imageLoadState == 1);
    }

    /**
     * imageType 1 is the icon and 2 is the main image. Both the ad view and the target ImageView
     * are held weakly.
     */
    static class AdImageLoadListener implements ImageLoadListener {

        private WeakReference<SingleAdView> adView;

        private WeakReference<ImageView> imageView;

        private int imageType;

        private long startTime;

        public AdImageLoadListener(SingleAdView adView, ImageView imageView, int imageType) {
            this.adView = new WeakReference<>(adView);
            this.imageView = new WeakReference<>(imageView);
            this.imageType = imageType;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {

            Logger.info("load " + (imageType == 1 ? "icon" : "image") + " success");

            ImageView view = imageView.get();
            // A bitmap that arrives after its ImageView was collected is not set, and the load
            // state is left unchanged.
            if (view == null) {
                Logger.warn("load image success after imageView recycle");
            } else {
                view.setImageBitmap(bitmap);
                updateLoadState(1);
            }

        }

        @Override
        public void onLoadFailed(String url, int errorCode, Exception exception) {
            Logger.error("load " + (imageType == 1 ? "icon" : "image") + " fail", exception);
            updateLoadState(-1);
        }

        /**
         * The failure flag is read before the new state is written. Trace: the icon fails first,
         * so failed is false, iconLoadState becomes -1 and the check reports an error. The image
         * then succeeds, so failed is true, imageLoadState becomes 1 and no check runs, which
         * means onAdReady never follows.
         */
        private void updateLoadState(int state) {

            Logger.info("time: " + (System.currentTimeMillis() - startTime));

            SingleAdView view = adView.get();
            if (view == null) {
                Logger.warn("load image " + (state == 1 ? "success" : "fail") + " after adView recycle");
            } else {
                // after a failure was reported, later callbacks report nothing more
                boolean failed = view.iconLoadState == -1 || view.imageLoadState == -1;
                if (imageType == 1) {
                    view.iconLoadState = state;
                } else {
                    view.imageLoadState = state;
                }
                if (!failed) {
                    view.checkImagesLoaded();
                }
            }
        }

    }

    /**
     * Layers one to four are the title text, icon, image and label colour styles, all taken from
     * the StyleManager.
     */
    @Override
    public ThemedTextStyle getLayerOne() {
        return styleRenderer.getTitleStyle();
    }

    @Override
    public ThemedIconStyle getLayerTwo() {
        return styleRenderer.getIconStyle();
    }

    @Override
    public ThemedImageStyle getLayerThree() {
        return styleRenderer.getImageStyle();
    }

    @Override
    public ThemedColorStyle getLayerFour() {
        return styleRenderer.getLabelStyle();
    }

    /**
     * These getters expose the inflated views; each is null before rendering or when the layout
     * has no such view.
     */
    public TextView getTitleView() {
        return titleView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public AdLabelLayout getLabelLayout() {
        return labelLayout;
    }

    public RatioRoundCornerImageView getImageView() {
        return imageView;
    }

}
