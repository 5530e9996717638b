/*
 * Resolves resource ids by name through Resources.getIdentifier in the host app's package, with
 * each public method fixing the resource type. A name that is not found yields 0, which the id
 * methods return as is.
 */
package com.lormebex.sdk.util;

import android.content.Context;

/**
 * Looks the SDK's resources up by name in the app's package, so the SDK needs no R class of its own.
 */
public class ResourceUtils {

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static String getString(Context context, String name) {
        // For an unknown name the id is 0, and Context.getString then throws
        // Resources.NotFoundException.
        return context.getString(getIdentifier(context, name, "string"));
    }
}
