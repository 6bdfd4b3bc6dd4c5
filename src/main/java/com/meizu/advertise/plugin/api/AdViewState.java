/*
 * Interface that adds no members of its own to AdViewLifecycle.
 */
package com.meizu.advertise.plugin.api;

public interface AdViewState extends AdViewLifecycle {

}
