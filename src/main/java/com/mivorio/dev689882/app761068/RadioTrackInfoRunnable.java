/*
 * Shows track info for one item without any looked-up data. It closes dialog 3, takes title and
 * description from the item, empties the other fields and opens dialog 2.
 */
package com.mivorio.dev689882.app761068;

final class RadioTrackInfoRunnable implements Runnable {
    final Radio218232 radio;
    final AudioItem item;

    RadioTrackInfoRunnable(Radio218232 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        // Unlike RadioTrackInfoCallback, controls are updated here before the fields are set and
        // before showingTrackInfo becomes true.
        radio.updateControlsForTrackInfo();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
