/*
 * Opens an ad's click URL, first in an in-app activity addressed by a class-name string, passing
 * it the URL and the ad data wrapped in AdDataWrapper. If starting that activity throws, the same
 * URL is handed to whatever activity handles ACTION_VIEW. A failure there is only logged, so
 * handle does not throw for an unresolvable or malformed URL.
 */
package com.meizu.advertise.plugin.action.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.impl.AdDataWrapper;
import com.meizu.advertise.plugin.action.ActionHandler;
import com.meizu.advertise.plugin.cache.AdData;

public class WebSurfingHandler implements ActionHandler {
    private Context context;

    public WebSurfingHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(final AdData adData, final Bundle extras) {
        String url = adData.getClickUrl();
        try {
            Intent intent = new Intent();
            // The target is named by string, so an absent activity is not caught at build time; it
            // surfaces as an exception from startActivity and triggers the fallback.
            intent.setClassName(context, "com.meizu.adplatform.api.activity.WebSurfingActivity");
            intent.putExtra("url", url);
            intent.putExtra("adData", new AdDataWrapper(adData));
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, and the stored context may be an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Fall back to the system browser when the in-app page cannot be opened
            openWithBrowser(url);
        }
    }


    private void openWithBrowser(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // as for the in-app page: the context may not be an Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("open with browser exception: " + url, e);
        }
    }
}
