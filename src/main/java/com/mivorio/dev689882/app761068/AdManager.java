package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's glue to its ad networks. No ad network is part of this build, so no ad is ever
 * loaded: the screens' ad slots stay hidden, and the calls mark where the screens hand their
 * lifecycle on.
 */
public final class AdManager {

    /** Puts the content ad into the screen's ad slot; with no ad to show, the slot is hidden. */
    public static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }

    /** Asks for a fresh ad when a screen comes back. */
    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
