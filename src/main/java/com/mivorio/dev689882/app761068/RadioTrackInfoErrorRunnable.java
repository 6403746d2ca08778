/*
 * Closes dialog 3 on the radio screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev689882.app761068;

import android.widget.Toast;

final class RadioTrackInfoErrorRunnable implements Runnable {
    final Radio218232 radio;

    RadioTrackInfoErrorRunnable(Radio218232 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
