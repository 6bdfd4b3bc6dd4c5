package com.meizu.advertise.plugin.util;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertyUtils {

    /**
     * Calls android.os.SystemProperties.get(String) through the context's class loader. It returns
     * "" on any failure except IllegalArgumentException, which is rethrown.
     */
    public static String getSystemProperty(Context paramContext, String paramString)
            throws IllegalArgumentException {
        String str = "";
        try {
            ClassLoader cl = paramContext.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //Parameters
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            @SuppressWarnings("unchecked")
            Method get = SystemProperties.getMethod("get", paramTypes);
            //Parameters
            Object[] params = new Object[1];
            params[0] = new String(paramString);
            // The receiver is ignored since get is static.
            str = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception exc) {
            str = "";
        }
        return str;
    }
}
