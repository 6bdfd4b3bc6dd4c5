/*
 * Icon style that inherits everything from ImageStyleImpl and adds nothing.
 */
package com.meizu.advertise.plugin.view.style.impl;

import com.meizu.advertise.plugin.view.style.ThemedIconStyle;

public class IconStyleImpl extends ImageStyleImpl implements ThemedIconStyle {


}
