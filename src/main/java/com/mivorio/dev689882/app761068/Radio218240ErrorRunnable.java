/*
 * Removes dialog 3 from its Radio218240, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev689882.app761068;

import android.widget.Toast;

final class Radio218240ErrorRunnable implements Runnable {
	
	Radio218240ErrorRunnable(Radio218240 radio) {
		this.owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio218240 owner;
}
