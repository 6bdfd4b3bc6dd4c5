package com.meizu.advertise.api;

/**
 * An ad as the API side hands it on, such as to the in-app web page.
 */
public interface AdData {
}
