/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev689882.app761068;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio218238 owner;

	TrackInfoErrorRunnable(Radio218238 theOwner) {
		owner = theOwner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
