/*
 * Ends a failed track info request by dismissing dialog 3 and showing a long toast that track info
 * could not be fetched.
 */
package com.mivorio.dev689882.app761068;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	private final Radio218236 radio;

	TrackInfoFailureRunnable(Radio218236 radio) {
		super();
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
