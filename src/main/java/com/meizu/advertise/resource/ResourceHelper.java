/*
 * Each getter passes one resource type name to Resources.getIdentifier, which looks the name up in
 * the package of the given context. getIdentifier returns 0 when no resource of that name and type
 * exists, so callers must check for 0 before using the id.
 */
package com.meizu.advertise.resource;

import android.content.Context;

/**
 * Looks the library's resources up by name in the context's package; 0 when there is none.
 */
public class ResourceHelper {

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getDimenId(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // The package is the context's own, so the resources must be in the host app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
