package com.mivorio.dev689882.app761068;

import android.app.Activity;

/**
 * The app's glue to its ad networks. No ad network is part of this build, so the calls only mark
 * the points where the screens hand their lifecycle on.
 */
public final class AdManager {

    public static void onActivityStopped(Activity activity) {
    }
}
