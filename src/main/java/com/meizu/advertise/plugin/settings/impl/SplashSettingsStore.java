/*
 * Keeps the splash duration and ad count in fields loaded once from the MZ_AD_CONFIG preferences,
 * defaulting to 3000 ms and 1. Each setter updates its field and writes it asynchronously with
 * apply, so the getters never reread the file. Values are stored as given, with no range check.
 */
package com.meizu.advertise.plugin.settings.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.meizu.advertise.plugin.settings.SplashSettings;

public class SplashSettingsStore implements SplashSettings {
    private SharedPreferences preferences;
    private long splashTime;
    private int splashCount;

    public SplashSettingsStore(Context context) {
        preferences = context.getSharedPreferences("MZ_AD_CONFIG", Context.MODE_PRIVATE);
        splashTime = preferences.getLong("SPLASH_TIME", 3 * 1000);
        splashCount = preferences.getInt("SPLASH_COUNT", 1);
    }

    @Override
    public long getSplashTime() {
        return splashTime;
    }

    @Override
    public void setSplashTime(long splashTime) {
        this.splashTime = splashTime;
        preferences.edit().putLong("SPLASH_TIME", splashTime).apply();
    }

    @Override
    public int getSplashCount() {
        return splashCount;
    }

    @Override
    public void setSplashCount(int splashCount) {
        this.splashCount = splashCount;
        preferences.edit().putInt("SPLASH_COUNT", splashCount).apply();
    }
}
