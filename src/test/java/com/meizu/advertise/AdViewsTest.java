/*
 * Robolectric tests for the ad views. Each test builds a view inside its own container, stacked in
 * one activity's vertical LinearLayout, and polls the main looper until the Recorder shows a
 * callback. It then checks the parts, styles, flipping and trackings that result. setUp
 * reinitialises the SDK first, so names such as single-only-image, banner, interstitial and splash
 * are loaded from the shared server's sample data. Most waits use the "stop" call as the sign that
 * a view has been filled, while the flipper waits count images instead. Resource ids and colours
 * are looked up by name through the activity's resources.
 */
package com.meizu.advertise;

import static com.meizu.advertise.AdTestSupport.ad;
import static com.meizu.advertise.AdTestSupport.adData;
import static com.meizu.advertise.AdTestSupport.idleUntil;
import static com.meizu.advertise.AdTestSupport.initSdk;
import static com.meizu.advertise.AdTestSupport.trackings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.plugin.api.adview.BannerAdView;
import com.meizu.advertise.plugin.api.adview.InterstitialAdView;
import com.meizu.advertise.plugin.api.adview.SingleAdView;
import com.meizu.advertise.plugin.api.adview.SplashAdView;
import com.meizu.advertise.plugin.cache.MaterialValidator;
import com.meizu.advertise.plugin.exception.DataException;
import com.meizu.advertise.plugin.view.style.StyleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
    private Activity activity;
    /**
     * Every container() is added here, so several views in one test share the same screen.
     */
    private LinearLayout screen;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the SDK is ready by the time views are created.
        initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
    }

    /**
     * Each call appends a new container to the screen, so views are attached and laid out as views
     * on screen are.
     */
    private FrameLayout container() {
        FrameLayout container = new FrameLayout(activity);
        screen.addView(container);
        return container;
    }

    /**
     * getIdentifier returns 0 when the activity's package has no id of that name.
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private int color(String name) {
        return activity.getColor(activity.getResources().getIdentifier(name, "color", activity.getPackageName()));
    }

    /** The view's image flipper, once it holds that many images. */
    private ViewFlipper awaitFlipper(ViewGroup container, int images) throws InterruptedException {
        // Polls until the flipper exists and holds exactly the given number of children; a flipper
        // that settles at another count makes the test time out.
        idleUntil(() -> {
            ViewFlipper flipper = container.findViewById(id("mz_ad_flipper"));
            return flipper != null && flipper.getChildCount() == images;
        });
        return container.findViewById(id("mz_ad_flipper"));
    }

    @Test
    public void singleAdViewShowsEachStyleInItsLayout() throws Exception {
        // mzid, then which of title, icon and image its layout has
        String[][] styles = {
                {"single-only-image", "image"}, {"single-title-image", "title image"},
                {"single-only-title", "title"}, {"single-left-title-right-icon", "title icon"},
                {"single-up-image-down-title", "title image"}, {"single-left-icon-right-title", "title icon"}};
        // Each style gets its own Recorder and container, so one style's callbacks never satisfy
        // another style's wait.
        for (String[] style : styles) {
            AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
            SingleAdView view = new SingleAdView(activity, container(), style[0], recorder);
            idleUntil(() -> recorder.calls.contains("stop"));
            // The mzid serves as the assertion message, and each part must be present exactly when
            // its word appears in the second column; e.g. single-left-title-right-icon has title
            // and icon views but no image view.
            assertEquals(style[0], style[1].contains("title"), view.getTitleView() != null);
            assertEquals(style[0], style[1].contains("icon"), view.getIconView() != null);
            assertEquals(style[0], style[1].contains("image"), view.getImageView() != null);
            // Every style has a label layout, whatever its other parts.
            assertNotNull(view.getLabelLayout());
        }

        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        SingleAdView onlyTitle = new SingleAdView(activity, container(), "single-only-title", recorder);
        idleUntil(() -> recorder.calls.contains("stop"));
        assertEquals("ABC 全场五折", onlyTitle.getTitleView().getText().toString());
        assertEquals("推广", onlyTitle.getLabelLayout().getLabelView().getText().toString());
        // The close view stays GONE for this sample ad.
        assertEquals(View.GONE, onlyTitle.getLabelLayout().getCloseView().getVisibility());

        // icon sizes are given in dp
        AdTestSupport.Recorder iconRecorder = new AdTestSupport.Recorder();
        SingleAdView leftIcon = new SingleAdView(activity, container(), "single-left-icon-right-title", iconRecorder);
        idleUntil(() -> iconRecorder.calls.contains("stop"));
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 1.5, 40 dp gives (int)(60 + 0.5) = 60 px; at
        // density 2.625 it gives (int)(105 + 0.5) = 105 px.
        assertEquals((int) (40 * density + 0.5f), leftIcon.getIconView().getLayoutParams().width);
    }

    @Test
    public void singleAdViewStylesComeFromResourcesAndCanBeChanged() throws Exception {
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        SingleAdView view = new SingleAdView(activity, container(), "single-title-image", recorder);
        idleUntil(() -> recorder.calls.contains("stop"));
        TextView title = view.getTitleView();
        assertEquals(color("mz_ad_title_text_color"), title.getCurrentTextColor());
        // getTextSize is in pixels, so dividing by scaledDensity turns it back into sp, expected
        // to be 16 within 0.01.
        assertEquals(16f, title.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        // the night styles follow the system's night mode, not the debug flag
        AdSdk.setDebugEnabled(true);
        try {
            view.show();
            assertEquals(color("mz_ad_title_text_color"), title.getCurrentTextColor());
        } finally {
            // Reset in finally, so a failed assertion cannot leave debug on for later tests.
            AdSdk.setDebugEnabled(false);
        }
        // Adds the night qualifier to Robolectric's configuration; show() then reapplies the
        // style, picking the night colour and an alpha of 0.6.
        RuntimeEnvironment.setQualifiers("+night");
        view.show();
        assertEquals(color("mz_ad_title_text_color_night"), title.getCurrentTextColor());
        assertEquals(0.6f, title.getAlpha(), 0.001f);
        // Night mode is turned off again before the caller's own style is checked.
        RuntimeEnvironment.setQualifiers("+notnight");

        // a caller's style, applied again with show()
        view.getLayerOne().setColor(false, Color.RED);
        view.getLayerFour().setAlpha(false, 0.3f);
        view.show();
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(0.3f, view.getLabelLayout().getAlpha(), 0.001f);
    }

    @Test
    public void singleAdViewRefusesOtherStyleTypes() throws Exception {
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        // Gives a banner-style sample to SingleAdView; the error arrives as a setTitle call whose
        // text is the exception message.
        new SingleAdView(activity, container(), "banner", recorder);
        // Waits on the last call, since other calls may come before the error.
        idleUntil(() -> !recorder.calls.isEmpty() && recorder.calls.get(recorder.calls.size() - 1).startsWith("setTitle"));
        assertEquals("setTitle data error[style type error: except AdView, but BannerView]",
                recorder.calls.get(recorder.calls.size() - 1));

        AdTestSupport.Recorder deprecated = new AdTestSupport.Recorder();
        // Builds the ad as TITLE_IMAGE, then replaces its first meta group with an ICON_TITLE_DESC
        // group that carries a description.
        new SingleAdView(activity, container(), adData(ad("d", Mzsdk.MaterialMeta.StyleType.TITLE_IMAGE)
                .setMetaGroup(0, Mzsdk.MaterialMeta.newBuilder().setStyleType(Mzsdk.MaterialMeta.StyleType.ICON_TITLE_DESC)
                        .setTitle(com.google.protobuf.ByteString.copyFromUtf8("t"))
                        .addDescription(com.google.protobuf.ByteString.copyFromUtf8("d")).addIconSrc("https://cdn.example/icon.png"))),
                deprecated);
        idleUntil(() -> !deprecated.calls.isEmpty());
        // Exactly one call is recorded, the setTitle carrying the refusal; no load callback comes
        // before it.
        assertEquals(List.of("setTitle style type error: deprecated style type(has desc)"), deprecated.calls);
    }

    @Test
    public void toHalfWidthMapsFullWidthCharacters() {
        // Full-width letters, punctuation, the ideographic space and digits become their ASCII
        // forms, while the ASCII space and CJK characters stay as they are.
        assertEquals("Az!~ 0 中文", SingleAdView.toHalfWidth("Ａｚ！～　０ 中文"));
    }

    @Test
    public void labelColoursContrastWithTheStyle() throws Exception {
        // Uses a fresh StyleManager for each case, so label settings from one case cannot leak
        // into the next.
        StyleManager interstitial = new StyleManager(activity);
        interstitial.applyLabelStyle(adData(ad("i", Mzsdk.MaterialMeta.StyleType.INTERSTITIAL_IMAGE)));
        // An interstitial's label text is white in the false theme.
        assertEquals(Color.WHITE, interstitial.getLabelStyle().getColor(false));

        StyleManager other = new StyleManager(activity);
        // The caller sets a blue background for the true theme before the label style is applied.
        other.getLabelStyle().setBackgroundColor(true, Color.BLUE);
        other.applyLabelStyle(adData(ad("t", Mzsdk.MaterialMeta.StyleType.ONLY_TITLE)));
        assertEquals(Color.BLACK, other.getLabelStyle().getColor(true));
        assertEquals(0.8f, other.getLabelStyle().getAlpha(false), 0.001f);
        // a caller's background stays; the other theme gets the white badge
        assertEquals(Color.BLUE, other.getLabelStyle().getBackgroundColor(true));
        assertNull(other.getLabelStyle().getBackground(true));
        assertNotNull(other.getLabelStyle().getBackground(false));
    }

    @Test
    public void materialValidatorAsksEachStyleForItsParts() throws Exception {
        List<String> one = List.of("x");
        // The arguments after the style are the title, then the description, icon and image lists,
        // as the failures below show; ONLY_IMAGE needs only the image list, while
        // TITLE_ICON_DESC_IMAGE takes all four parts.
        assertTrue(MaterialValidator.validate(Mzsdk.MaterialMeta.StyleType.ONLY_IMAGE, null, null, null, one));
        assertTrue(MaterialValidator.validate(Mzsdk.MaterialMeta.StyleType.TITLE_ICON_DESC_IMAGE, "t", one, one, one));
        String[][] missing = {{"TITLE_DESC", "desc is empty"}, {"LEFT_ICON_RIGHT_TITLE", "icon is empty"},
                {"UP_IMAGE_DOWN_TITLE", "image is empty"}, {"BANNER_IMAGE", "image is empty"}};
        for (String[] style : missing) {
            try {
                // A description list holding one empty string counts as empty, and the null icon
                // and image lists fail the styles that need them.
                MaterialValidator.validate(Mzsdk.MaterialMeta.StyleType.valueOf(style[0]), "t", List.of(""), null, null);
                // Reached only if validate returned without throwing a DataException.
                fail(style[0]);
            } catch (DataException e) {
                assertEquals("data error[" + style[1] + "]", e.getMessage());
            }
        }
    }

    @Test
    public void bannerFlipsFromItsSecondImageAndItsCloseHidesIt() throws Exception {
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        FrameLayout container = container();
        new BannerAdView(activity, container, "banner", recorder);
        // The sample banner has two images, and the flipper is already flipping once it holds
        // both.
        ViewFlipper flipper = awaitFlipper(container, 2);
        assertTrue(flipper.isFlipping());

        // Finds the label layout by id and casts it to AdLabelLayout to reach its close view.
        View close = ((com.meizu.advertise.plugin.view.element.AdLabelLayout) container.findViewById(id("mz_ad_label_view")))
                .getCloseView();
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // A click on close takes the container off the screen, tells the listener resume, and is
        // then tracked as CLOSE.
        assertNull(container.getParent());
        assertTrue(recorder.calls.contains("resume"));
        idleUntil(() -> trackings("banner").contains(Mzsdk.AdTracking.TrackType.CLOSE));
    }

    @Test
    public void interstitialShowsItsDialogAndClosesByBackKey() throws Exception {
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        InterstitialAdView view = new InterstitialAdView(activity, container(), "interstitial", recorder);
        // Before the ad has loaded, onClick2 opens no dialog.
        view.onClick2();
        assertNull(ShadowDialog.getLatestDialog());
        idleUntil(() -> recorder.calls.contains("stop"));

        // Once the ad has loaded, the same call opens the dialog.
        view.onClick2();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewFlipper flipper = dialog.findViewById(id("mz_ad_flipper"));
        idleUntil(() -> flipper.getChildCount() == 2);

        // a tap on the image is a click: the ad opens in the in-app web page
        flipper.performClick();
        // The application's shadow records started intents instead of launching them, so the
        // page's intent is read back from there.
        Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.meizu.adplatform.api.activity.WebSurfingActivity", page.getComponent().getClassName());
        assertEquals("https://cdn.example/landing.html", page.getStringExtra("url"));

        // A back-key down alone dismisses the dialog; no ACTION_UP is sent.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        idleUntil(() -> trackings("interstitial").contains(Mzsdk.AdTracking.TrackType.CLOSE));
        assertTrue(recorder.calls.contains("resume"));
    }

    @Test
    public void splashShowsUpToItsCountFlipsEachSplashTimeThenFinishes() throws Exception {
        // The first call starts fetching the splash settings, and the poll waits for the fetched
        // count of 2.
        AdSdk.getStatistics();
        idleUntil(() -> AdSdk.getStatistics().getSplashCount() == 2);
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        FrameLayout container = container();
        // Built after the settings have arrived, so it runs with a count of 2 and the fetched
        // splash time of 1000 ms.
        new SplashAdView(activity, container, "splash", recorder);
        ViewFlipper flipper = awaitFlipper(container, 2);
        assertEquals("广告", ((TextView) container.findViewById(id("mz_ad_label"))).getText().toString());

        // the splash count caps the images at 2 of the ad's 3; each shows for the splash time
        assertEquals(0, flipper.getDisplayedChild());
        // 999 ms is one short of the splash time, so the first image still shows; one more
        // millisecond flips to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, flipper.getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, flipper.getDisplayedChild());
        assertFalse(recorder.calls.contains("resume"));
        // A second on the last image finishes the splash and tells the listener resume, with no
        // flip back to the first image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(recorder.calls.contains("resume"));
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void splashSkipEndsItAtOnce() throws Exception {
        AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
        FrameLayout container = container();
        new SplashAdView(activity, container, "splash", recorder);
        idleUntil(() -> recorder.calls.contains("stop"));
        TextView skip = container.findViewById(id("mz_ad_skip"));
        assertEquals("跳过", skip.getText().toString());
        // A tap on skip finishes the splash at once, without waiting for the timer.
        skip.performClick();
        assertTrue(recorder.calls.contains("resume"));
        idleUntil(() -> trackings("splash").contains(Mzsdk.AdTracking.TrackType.CLOSE));

        // the timer finds it finished and tells nothing more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds of timer time, well past two images of 1000 ms each, still leaves exactly
        // one resume.
        assertEquals(1, recorder.calls.stream().filter("resume"::equals).count());
    }
}
