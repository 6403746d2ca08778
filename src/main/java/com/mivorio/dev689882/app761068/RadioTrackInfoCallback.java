/*
 * Fills the radio screen's track info fields for one audio item, then closes dialog 3 and shows
 * dialog 2. Title and description come from the item. Artist, album and year come from trackInfo,
 * or are empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev689882.app761068;

final class RadioTrackInfoCallback implements TrackInfoCallback {
    final Radio218232 radio;
    final AudioItem item;

    RadioTrackInfoCallback(Radio218232 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = this.item.title;
        if (trackInfo!=null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        // Applied only after every field is set, so updateControlsForTrackInfo sees complete data with
        // showingTrackInfo true.
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.updateControlsForTrackInfo();
        radio.showDialog(2);
    }
}
