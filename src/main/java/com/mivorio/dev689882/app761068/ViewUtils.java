/*
 * Small helpers for a banner: the directions it may slide out in, a check whether its activity may
 * still animate, and inflating a layout into a container.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

final class ViewUtils {

    /** Where a banner slides out of view. */
    static final class SlideDirection {
        /**
         * Plain int constants, not an enum, so any int can be passed where a direction is
         * expected.
         */
        static final int DOWN = 1;
        static final int UP = 2;
    }

    static final class Activities {
        /** A finishing activity starts no animation; false means the banner stays. */
        static boolean canAnimate(Activity activity) {
            return !activity.isFinishing();
        }
    }

    /**
     * Inflates the layout into the container and returns its view; null when there is no layout
     * (id 0) or the container is not a ViewGroup.
     */
    static View inflateLayout(View container, int layoutId) {
        if (layoutId == 0 || !(container instanceof ViewGroup)) return null;
        // Inflating with attachToRoot false uses the container's layout params but returns the new
        // child rather than the container; the addView call that follows attaches it.
        View view = LayoutInflater.from(container.getContext()).inflate(layoutId, (ViewGroup) container, false);
        ((ViewGroup) container).addView(view);
        return view;
    }
}
