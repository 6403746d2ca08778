/*
 * Inflates a banner layout supplied by a subclass into a container and, for a given direction,
 * schedules the banner to slide out. show checks isAvailable before inflating, then lets bindView
 * fill the new view before it is added to the container. For DOWN or UP, and only when
 * ViewUtils.Activities.canAnimate allows it, a 500 ms translate animation is built with a
 * HideOnEndListener over the view. It is wrapped with the view in an AnimationStarter that a
 * Handler runs 20 seconds later. The onAttach, onDetach and onDismiss hooks do nothing here and
 * are left for subclasses to override.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class AnimatedBanner {
    boolean shown = false;
    FallbackController fallbackController;
    private boolean animating = false;

    /**
     * Layout resource that show inflates; show reads it before checking isAvailable.
     */
    protected abstract int getLayoutId();

    /**
     * Gate checked by show before inflating; false makes show return false and add nothing.
     */
    protected abstract boolean isAvailable();

    /**
     * Called with the freshly inflated view before it is added to the container; show does not use
     * the returned value.
     */
    protected abstract boolean bindView(Activity activity, View view);

    protected void onAttach(Activity activity) {
    }

    protected void onDetach(Activity activity) {
    }

    protected void onDismiss(Activity activity) {
    }


    /**
     * Returns true once the view has been added, whatever the direction or animation outcome, and
     * false for a null activity or container, an unavailable banner or no inflated view.
     */
    public boolean show(Activity activity, ViewGroup container, int direction) {
        if (activity != null && container != null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            int bannerLayout = getLayoutId();
            View contentView = null;
            if (isAvailable()) {
                if (layoutInflater != null) {
                    // With a null root, the layout params of the layout's root element are not
                    // applied, so addView gives the view the container's defaults.
                    contentView = layoutInflater.inflate(bannerLayout, null);
                }
            }
            if (contentView != null) {
                bindView(activity, contentView);
                container.addView(contentView);
                // After 20 seconds the banner slides out of view
                if (direction == ViewUtils.SlideDirection.DOWN) {
                    if (ViewUtils.Activities.canAnimate(activity)) {
                        // new Handler() binds to the calling thread's Looper, so show has to run
                        // on a thread that has one, such as the UI thread.
                        Handler handler = new Handler();
                        // Create new Animation
                        TranslateAnimation translateAnimation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 1.0f);
                        // A Y delta of 1.0 relative to self moves the view down by its own height,
                        // e.g. a 120 px banner ends 120 px lower, accelerating over 500 ms.
                        translateAnimation.setDuration(500);
                        translateAnimation.setInterpolator(new AccelerateInterpolator());
                        translateAnimation.setAnimationListener(new HideOnEndListener(contentView));
                        handler.postDelayed(new AnimationStarter(contentView, translateAnimation), 20000);
                        return true;
                    }
                } else if (direction == ViewUtils.SlideDirection.UP) {
                    if (ViewUtils.Activities.canAnimate(activity)) {
                        Handler handler = new Handler();
                        // Create new Animation
                        TranslateAnimation translateAnimation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, -1.0f);
                        // The -1.0 Y delta moves the view up by its full height instead of down.
                        translateAnimation.setDuration(500);
                        translateAnimation.setInterpolator(new AccelerateInterpolator());
                        translateAnimation.setAnimationListener(new HideOnEndListener(contentView));
                        handler.postDelayed(new AnimationStarter(contentView, translateAnimation), 20000);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
