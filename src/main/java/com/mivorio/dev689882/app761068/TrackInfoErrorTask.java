/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev689882.app761068;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Radio218239 outer;

	TrackInfoErrorTask(Radio218239 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
