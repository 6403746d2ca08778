package com.mivorio.dev689882.app761068;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

	private final Radio218236 radio;
	private final AudioItem item;

	TrackInfoCallbackImpl(Radio218236 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year to empty strings. The shoutcast field is
		// cleared in every case.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.updateControlsForTrackInfo();
		radio.showDialog(2);
	}
}
