/*
 * A Runnable that starts an animation on a weakly held view when run. It does nothing if the view
 * was collected, the animation is null or the view is GONE.
 */
package com.mivorio.dev689882.app761068;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

	private final WeakReference<View> viewRef;

	private final Animation animation;

	public AnimationStarter(final View view, final Animation animation) {
		super();
		this.viewRef = new WeakReference<>(view);
		this.animation = animation;
	}

	@Override
	public void run() {
		final View view = viewRef.get();
		if (view != null && animation != null && view.getVisibility() != View.GONE)
			view.startAnimation(animation);
	}

}
