/*
 * Image style marker type used for ad icons; it adds no members.
 */
package com.meizu.advertise.plugin.view.style;

public interface ThemedIconStyle extends ThemedImageStyle{

}
