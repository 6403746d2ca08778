/*
 * Builds event parameter maps for page views and banner ads, each carrying the app's package name,
 * and passes them to the Flurry class a only while a.a() returns true. startSession hands an
 * AppLaunchCallback to a.a.
 */
package com.mivorio.dev689882.app761068;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

	public static boolean isEnabled() {
		return a.a();
	}

	/**
	 * Starts a session unless one is running; AppLaunchCallback logs the launch when it starts.
	 */
	public static void startSession() {
		a.a(new AppLaunchCallback());
	}

	public static void endSession() {
		if (a.a()) {
			a.b();
		}
	}

	public static void trackPageView(final String activityType) {
		if (a.a()) {
			final Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev689882.app761068");
			// activity_type is added only for a non-null, non-empty value, so an empty type sends
			// package_name alone.
			if (activityType != null && !activityType.equals(""))
				params.put("activity_type", activityType);
			a.a("page_view", params);
		}
	}

	public static void trackBannerAd() {
		if (a.a()) {
			final Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev689882.app761068");
			a.a("banner_ad", params);
		}
	}

}
