/*
 * When a() is called back, it passes the package name to a.a under package_name, then sends
 * app_launch with that name as its only parameter.
 */
package com.mivorio.dev689882.app761068;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/*
 * Flurry callback that logs an app launch event.
 */
final class AppLaunchCallback implements com.flurry.android.b {

	@Override
	public void a() {
		a.a("package_name", "com.mivorio.dev689882.app761068");
		final Map<String, String> params = new HashMap<>();
		params.put("package_name", "com.mivorio.dev689882.app761068");
		a.a("app_launch", params);
	}

}
