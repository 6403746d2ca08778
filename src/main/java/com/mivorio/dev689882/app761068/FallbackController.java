/*
 * An implementation keeps the walk's position between calls, so each showNext continues where the
 * last one stopped until reset.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.view.View;

/**
 * Walks the fallback ad networks: showNext puts the next available one into the content view,
 * reset starts the walk again from the first.
 */
public interface FallbackController {
	void reset();

	void showNext(Activity activity, View contentView);
}
