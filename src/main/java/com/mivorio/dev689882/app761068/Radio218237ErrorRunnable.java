/*
 * Keeps only its Radio218237, which serves both as the owner of the dialog and as the context the
 * toast is made from.
 */
package com.mivorio.dev689882.app761068;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be got.
 */
final class Radio218237ErrorRunnable implements Runnable {

	final Radio218237 owner;

	Radio218237ErrorRunnable(Radio218237 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
