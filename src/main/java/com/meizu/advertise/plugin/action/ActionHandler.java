/*
 * Single-method contract for acting on an ad's data plus an extras Bundle.
 */
package com.meizu.advertise.plugin.action;

import android.os.Bundle;

import com.meizu.advertise.plugin.cache.AdData;

public interface ActionHandler {
    void handle(AdData adData, Bundle extras);
}
