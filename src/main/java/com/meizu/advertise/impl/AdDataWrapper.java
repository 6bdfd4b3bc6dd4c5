package com.meizu.advertise.impl;

import com.meizu.advertise.api.AdData;

import java.io.Serializable;

/**
 * Carries a plugin ad to the API side, such as in an Intent to the in-app web page.
 */
public class AdDataWrapper implements AdData, Serializable {
    /**
     * Serializing this object serializes pluginAdData with it, so the wrapper fits in an Intent
     * only if that type is serializable too.
     */
    private final com.meizu.advertise.plugin.cache.AdData pluginAdData;

    public AdDataWrapper(com.meizu.advertise.plugin.cache.AdData pluginAdData) {
        this.pluginAdData = pluginAdData;
    }

    public com.meizu.advertise.plugin.cache.AdData getPluginAdData() {
        return pluginAdData;
    }
}
