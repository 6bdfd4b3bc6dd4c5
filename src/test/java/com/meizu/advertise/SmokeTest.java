package com.meizu.advertise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.meizu.advertise.plugin.api.AdSdk;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.cache.AdLoadListener;
import com.meizu.advertise.stub.AdPlatformStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void loads() throws Exception {
        AdPlatformStub stub = new AdPlatformStub(new File("stubs/sample"));
        stub.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("pkg " + app.getPackageName() + " layout " + app.getResources().getIdentifier("mz_ad_banner", "layout", app.getPackageName()));
        AdSdk.init(app);
        final AdData[] got = new AdData[1];
        final Exception[] err = new Exception[1];
        AdSdk.getAdLoader().loadAd("banner", new AdLoadListener() {
            public void onAdLoaded(AdData data) { got[0] = data; }
            public void onLoadTime(long t) { err[0] = new Exception("noad " + t); }
            public void onError(int code, Exception e) { err[0] = e; }
        });
        for (int i = 0; i < 500 && got[0] == null && err[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (err[0] != null) err[0].printStackTrace();
        assertNotNull(got[0]);
        System.out.println("got " + got[0].getMzid() + " " + got[0].getImageSrcs());
        stub.stop();
    }
}
