/*
 * When run, removes dialog 3 from its Radio218235 and shows the unable_to_get_track_info string as
 * a long toast, with the screen as the toast's context.
 */
package com.mivorio.dev689882.app761068;

import android.widget.Toast;

final class Radio218235ErrorRunnable
  implements Runnable
{
  final Radio218235 radio;
  
  Radio218235ErrorRunnable(Radio218235 radio)
  {
	  this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
