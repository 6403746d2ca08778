/*
 * Gives the app's display name: the label resource when the app has one, otherwise the label that
 * the package manager loads.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;

/**
 * The app's name, for share texts that have no track to name.
 */
public final class AppInfo {

    /** The string resource of the app's name (its label), or 0 when it has none. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name that getAppNameResId's resource holds, or the app's label. */
    public static String getAppName(Context context, int nameResId) {
        // labelRes is 0 when the label is a literal string rather than a resource.
        if (nameResId > 0) return context.getString(nameResId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
