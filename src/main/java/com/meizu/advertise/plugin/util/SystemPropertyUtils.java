/*
 * Reads an Android system property by reflection, since the SystemProperties class is hidden from
 * the public API.
 */
package com.meizu.advertise.plugin.util;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertyUtils {

    public static String getSystemProperty(Context context, String key)
            throws IllegalArgumentException {
        String str = "";
        try {
            ClassLoader cl = context.getClassLoader();
            Class<?> systemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // get is static, so the class object passed to invoke as the receiver is ignored.
            str = (String) get.invoke(systemProperties, key);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is rethrown, while any other failure, including a
            // missing class or method, yields "".
            throw e;
        } catch (Exception e) {
            str = "";
        }
        return str;
    }
}
