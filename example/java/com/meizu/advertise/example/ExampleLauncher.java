/*
 * Runs ExampleActivity under Robolectric against an AdPlatformStub server loaded from
 * stubs/sample, then prints what each ad view shows and what the server received. The main looper
 * is pumped in rounds of idle plus a 10 ms sleep so background threads can post results, until
 * every view has logged stop or setTitle, then for 50 more rounds. After printing the screen it
 * advances the looper clock by five seconds and prints the splash view again. The stub is stopped
 * in a finally block, so it shuts down even when a step throws.
 */
package com.meizu.advertise.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meizu.advertise.plugin.api.Mzsdk;
import com.meizu.advertise.stub.AdPlatformStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the example: the stand-in server with its sample data, then ExampleActivity with
 * Robolectric as the device, until its ads have loaded; prints what a person would see and what
 * happened. Run by `mvn -q test -Dtest=ExampleLauncher` (JUnit only hosts Robolectric here).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * Same order as ExampleActivity adds its slots, so VIEWS[i] names the screen's child i.
     */
    private static final String[] VIEWS = {"SingleAdView", "BannerAdView", "SplashAdView", "InterstitialAdView"};

    @Test
    public void run() throws Exception {
        // Without the basedir system property the path is resolved from the working directory.
        AdPlatformStub stub = new AdPlatformStub(new File(System.getProperty("basedir", "."), "stubs/sample"));
        stub.start();
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // At most 1000 rounds, about ten seconds of sleeps; when the limit is reached the run
            // goes on and prints whatever has loaded, with no failure.
            for (int i = 0; i < 1000 && !loaded(activity.events); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // let the exposure reports land
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            System.out.println("\n== What the screen shows ==");
            // The content view's first child is the LinearLayout that ExampleActivity passes to
            // setContentView.
            ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < VIEWS.length; i++) {
                System.out.println(VIEWS[i] + ": " + describe(screen.getChildAt(i)));
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("InterstitialAdView dialog: " + (dialog != null && dialog.isShowing()
                    ? "showing, " + describe(dialog.getWindow().getDecorView()) : "not showing"));

            Duration splashTime = Duration.ofSeconds(5);
            System.out.println("\n== " + splashTime.getSeconds() + " s later ==");
            // idleFor moves the looper's clock forward five seconds and runs the tasks that fall
            // due in that span, with no real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(splashTime);
            System.out.println("SplashAdView: " + describe(screen.getChildAt(2)));
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            System.out.println("\n== Every listener call ==");
            activity.events.forEach(System.out::println);
            System.out.println("\n== What the stand-in received ==");
            // Each list is iterated while holding its own lock, so code that adds to it under the
            // same lock waits until printing is done.
            synchronized (stub.queries) {
                for (Mzsdk.AdRequest query : stub.queries) {
                    System.out.println("query " + query.getMzid() + " from app " + query.getAppId());
                }
            }
            synchronized (stub.trackings) {
                for (Mzsdk.AdTracking tracking : stub.trackings) {
                    System.out.println("tracking " + tracking.getTrackType() + " of " + tracking.getMzid());
                }
            }
            synchronized (stub.pings) {
                stub.pings.forEach(ping -> System.out.println("ping " + ping));
            }
        } finally {
            stub.stop();
        }
    }

    /** Each view is ready or has failed. */
    private static boolean loaded(List<String> events) {
        // Returns false at the first view that has neither an exact "[view] stop" event nor any
        // event starting "[view] setTitle"; if SplashAdView has logged only start, the pumping
        // goes on.
        for (String view : VIEWS) {
            if (!events.contains("[" + view + "] stop")
                    && events.stream().noneMatch(event -> event.startsWith("[" + view + "] setTitle"))) {
                return false;
            }
        }
        return true;
    }

    /** The texts it shows, how many images, and what its image flippers hold. */
    private static String describe(View view) {
        List<String> texts = new ArrayList<>();
        // A one-element array lets the recursive collect calls share one running count.
        int[] images = new int[1];
        StringBuilder flippers = new StringBuilder();
        collect(view, texts, images, flippers);
        return "texts " + texts + ", " + images[0] + " image(s) shown" + flippers;
    }

    private static void collect(View view, List<String> texts, int[] images, StringBuilder flippers) {
        // An invisible or gone view hides its whole subtree, so nothing below it is counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewFlipper) {
            ViewFlipper flipper = (ViewFlipper) view;
            // A ViewFlipper is also a ViewGroup, so after being noted here it falls through to the
            // branch below and its images are counted too.
            flippers.append(", a flipper of ").append(flipper.getChildCount()).append(" image(s)")
                    .append(flipper.isFlipping() ? ", flipping" : "");
        }
        // A TextView with text is recorded and not descended into; an empty TextView or an
        // ImageView without a drawable adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            images[0]++;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, images, flippers);
            }
        }
    }
}
