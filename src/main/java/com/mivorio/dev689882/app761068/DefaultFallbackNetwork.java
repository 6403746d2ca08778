/*
 * Ends the chain of fallback banners as the network that reports itself unavailable, gives layout
 * id 0 and reports failure from every bind, whatever activity or view it is handed.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.view.View;

/**
 * The last fallback network. No ad network is part of this build, so it is never available and
 * has no layout: show adds nothing and AdFallbackManager binds nothing.
 */
final class DefaultFallbackNetwork extends AnimatedBanner {

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean bindView(Activity activity, View view) {
        return false;
    }
}
