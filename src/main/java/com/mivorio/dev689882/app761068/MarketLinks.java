/*
 * Answers fixed store flags, rewrites a details sublink into another store's form, and opens a
 * store link with a web fallback. Every answer is a constant, so no lookup happens at run time.
 */
package com.mivorio.dev689882.app761068;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. The store a build links to is fixed when it is built; this is a Google Play build,
 * so neither the Amazon nor the other-store flag is set.
 */
final class MarketLinks {

    static boolean isAmazonStore() {
        return false;
    }

    /** The build targets a store whose URI for a link is looked up. */
    static boolean usesStoreUriLookup() {
        return false;
    }

    /** "android?p=PACKAGE" for the Play sublink "details?id=PACKAGE"; "" for any other sublink. */
    static String getAmazonPackageId(String sublink) {
        // Example: "details?id=a.b.c" gives "android?p=a.b.c", and "search?q=x" gives "". A null
        // sublink throws NullPointerException.
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
    }

    /** The other store's URI for a Play sublink; no other store is set up in this build, so none. */
    static String lookupStoreUri(Context context, String sublink) {
        // Ignores both arguments and always returns null.
        return null;
    }

    /** Views the store URI; when no app handles it, views the browser URI instead. */
    static void openMarketUri(Context context, String marketUri, String browserUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            // Reached only when no installed app handles the store URI, for example on a device
            // without a store app.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browserUri)));
        }
    }
}
