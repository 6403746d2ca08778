/*
 * Links each screen's lifecycle to the ad components. attach keeps a weak reference to the screen,
 * tells AdFallbackManager about it and registers the interstitial audio receiver on the
 * application context. onActivityStopped unregisters that receiver only for the screen that
 * attached last, and only once that screen is finishing. The weak reference lets a finished screen
 * be collected, while onInterstitialFinished can still reach the one that is alive.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The app's glue to its ad networks. No ad network is part of this build, so no ad is ever
 * loaded: the screens' ad slots stay hidden, and the calls hand the screens' lifecycle on to the
 * ad components (AdFallbackManager) and to the interstitials' audio receiver.
 */
public final class AdManager {

    /** The screen that attached its ad slot last. */
    private static WeakReference<Activity> attached = new WeakReference<>(null);

    /**
     * Puts the content ad into the screen's ad slot; with no ad to show, the slot is hidden. The
     * ad components are attached to the screen, and the audio receiver is registered for it.
     */
    public static void attach(Activity activity, LinearLayout adLayout) {
        attached = new WeakReference<>(activity);
        AdFallbackManager.onAttach(activity);
        // The application context outlives the screen, so the same context is at hand when
        // onActivityStopped unregisters the receiver.
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        InterstitialHelperBase.registerAudioReceiver(InterstitialHelperBase.appContext);
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }

    /** Asks for a fresh ad when a screen comes back. */
    public static void refresh() {
    }

    /** An interstitial is done (shown or failed): the ad components are told it was dismissed. */
    static void onInterstitialFinished() {
        Activity activity = attached.get();
        if (activity != null) AdFallbackManager.onDismiss(activity);
    }

    /**
     * Told on every stop: the ad components detach. When the screen that attached is finishing,
     * its audio receiver is unregistered.
     */
    public static void onActivityStopped(Activity activity) {
        AdFallbackManager.onDetach(activity);
        // When an older screen finishes after a newer one has attached, nothing is unregistered,
        // because the receiver now belongs to the newer screen.
        if (activity.isFinishing() && activity == attached.get()) {
            InterstitialHelperBase.unregisterAudioReceiver(InterstitialHelperBase.appContext);
            attached.clear();
        }
    }
}
