/*
 * Runnable that removes dialog 3 on its Radio218233 owner and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev689882.app761068;

import android.widget.Toast;

final class Radio218233ErrorRunnable implements Runnable {
	final Radio218233 owner;

	Radio218233ErrorRunnable(Radio218233 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
