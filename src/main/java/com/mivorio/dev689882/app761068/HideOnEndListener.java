/*
 * Sets a view to GONE once an animation finishes, and does nothing when the animation starts or
 * repeats. If the view has been collected by then, the end of the animation changes nothing.
 */
package com.mivorio.dev689882.app761068;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Hides the view (GONE) when its animation ends. Holds the view weakly, as AnimationStarter does,
 * since a pending slide-out holds this listener.
 */
final class HideOnEndListener implements Animation.AnimationListener {

	private final WeakReference<View> viewRef;

	public HideOnEndListener(final View view) {
		this.viewRef = new WeakReference<>(view);
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		final View view = viewRef.get();
		// Null once the view has been collected, and then nothing is left to hide.
		if (view != null)
			view.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
	}

	@Override
	public void onAnimationStart(final Animation animation) {
	}

}
