/*
 * Keeps eleven optional ad components in static fields and passes each activity attach, detach and
 * dismiss event to every one that is set. As a FallbackController it also moves a shared static
 * index through numbered fallback slots. showNext advances the index and scans forward from it to
 * maxIndex for a network to show in the given content view, and reset puts the index back to zero.
 * A chosen network gets this controller and its shown flag before its layout is inflated under the
 * content view and bound to the activity.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.view.View;

public final class AdFallbackManager implements FallbackController {

	/**
	 * Because this is false, the slot test in showNext never matches, and maxIndex comes out as
	 * Math.max(0, 9) = 9.
	 */
	private static final boolean checkIndex = false;

	private static final boolean unusedFlag = false;

	private static StartupComponent startup = null;

	private static LifecycleComponent lifecycle = null;

	private static BannerAdComponent banner = null;

	private static InterstitialComponent interstitial = null;

	private static NativeAdComponent nativeAd = null;

	private static DefaultFallbackNetwork defaultFallback = null;

	private static AnalyticsComponent analytics = null;

	private static AdRotator rotator = null;

	private static AdTracker tracker = null;

	private static PopupAdComponent popup = null;

	private static SplashAdComponent splash = null;

	static void prepare() {
	}

	/**
	 * Calls each component that is set, in the fixed order startup through splash, and skips null
	 * fields. With none set it does nothing.
	 */
	static void onAttach(final Activity activity) {
		if (startup != null)
			startup.onAttach(activity);

		if (lifecycle != null)
			lifecycle.onAttach(activity);

		if (banner != null)
			banner.onAttach(activity);

		if (interstitial != null)
			interstitial.onAttach(activity);

		if (nativeAd != null)
			nativeAd.onAttach(activity);

		if (defaultFallback != null)
			defaultFallback.onAttach(activity);

		if (analytics != null)
			analytics.onAttach(activity);

		if (rotator != null)
			rotator.onAttach(activity);

		if (tracker != null)
			tracker.onAttach(activity);

		if (popup != null)
			popup.onAttach(activity);

		if (splash != null)
			splash.onAttach(activity);
	}

	/**
	 * Same fan-out and order as onAttach, for detach events.
	 */
	static void onDetach(final Activity activity) {
		if (startup != null)
			startup.onDetach(activity);

		if (lifecycle != null)
			lifecycle.onDetach(activity);

		if (banner != null)
			banner.onDetach(activity);

		if (interstitial != null)
			interstitial.onDetach(activity);

		if (nativeAd != null)
			nativeAd.onDetach(activity);

		if (defaultFallback != null)
			defaultFallback.onDetach(activity);

		if (analytics != null)
			analytics.onDetach(activity);

		if (rotator != null)
			rotator.onDetach(activity);

		if (tracker != null)
			tracker.onDetach(activity);

		if (popup != null)
			popup.onDetach(activity);

		if (splash != null)
			splash.onDetach(activity);
	}

	/**
	 * Same fan-out and order as onAttach, for dismiss events.
	 */
	static void onDismiss(final Activity activity) {
		if (startup != null)
			startup.onDismiss(activity);

		if (lifecycle != null)
			lifecycle.onDismiss(activity);

		if (banner != null)
			banner.onDismiss(activity);

		if (interstitial != null)
			interstitial.onDismiss(activity);

		if (nativeAd != null)
			nativeAd.onDismiss(activity);

		if (defaultFallback != null)
			defaultFallback.onDismiss(activity);

		if (analytics != null)
			analytics.onDismiss(activity);

		if (rotator != null)
			rotator.onDismiss(activity);

		if (tracker != null)
			tracker.onDismiss(activity);

		if (popup != null)
			popup.onDismiss(activity);

		if (splash != null)
			splash.onDismiss(activity);
	}

	static void release() {
	}

	static void clear() {
	}

	/**
	 * Static, so all instances of this controller share one position. Only reset and showNext
	 * change it.
	 */
	private static int fallbackIndex = 0;

	private static final int maxIndex = Math.max(checkIndex ? 1 : 0, 9);

	@Override
	public void reset() {
		new StringBuilder("resetting mCurrentFallbackIndex from ").append(fallbackIndex).append(" to 0"); //$NON-NLS-1$
		fallbackIndex = 0;
	}

	@Override
	public void showNext(final Activity activity, final View contentView) {
		// A null content view returns at once and leaves the index untouched.
		if (contentView != null) {
			new StringBuilder("getNextFallbackNetwork - mCurrentFallbackIndex is: ").append(fallbackIndex); //$NON-NLS-1$

			final AnimatedBanner network;

			new StringBuilder("getNextFallbackNetwork starting from: ").append(fallbackIndex + 1); //$NON-NLS-1$

			// Example: an index of 0 becomes 1 and the loop scans slots 1 to 9. An index of 9
			// becomes 10 and the loop body never runs.
			fallbackIndex++;

			// The labelled block lets a match break out past the final assignment below, so the
			// final local network is assigned exactly once on either path.
			INNER_LOOP: {
				for (int i = fallbackIndex; i <= maxIndex; i++) {
					// With checkIndex false this test fails for every i, so the scan ends without
					// a match and network is set to null.
					if (checkIndex && i == -1) {
						// Records the matched slot so the next call resumes scanning after it.
						fallbackIndex = i;
						if (defaultFallback == null)
							defaultFallback = new DefaultFallbackNetwork();
						network = defaultFallback;
						break INNER_LOOP;
					}
				}
				network = null;
			}

			// The fallback controller and shown flag are set before the view is inflated and bound.
			if (network != null) {
				network.fallbackController = this;
				network.shown = true;
			}

			if (network != null) {
				// If no view comes back, the network stays marked shown but bindView is not
				// called.
				final View view = ViewUtils.inflateLayout(contentView, network.getLayoutId());
				if (view != null) {
					network.bindView(activity, view);
				}
			}
		}
	}

	/**
	 * What each ad component is told. No ad network is part of this build, so no component is ever
	 * set and every field above stays null.
	 */
	interface Component {
		void onAttach(Activity activity);

		void onDetach(Activity activity);

		void onDismiss(Activity activity);
	}

	interface StartupComponent extends Component {}
	interface LifecycleComponent extends Component {}
	interface BannerAdComponent extends Component {}
	interface InterstitialComponent extends Component {}
	interface NativeAdComponent extends Component {}
	interface AnalyticsComponent extends Component {}
	interface AdRotator extends Component {}
	interface AdTracker extends Component {}
	interface PopupAdComponent extends Component {}
	interface SplashAdComponent extends Component {}

}
