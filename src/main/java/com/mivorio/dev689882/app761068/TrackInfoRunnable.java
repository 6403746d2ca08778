/*
 * Shows track info for an item without fetched details. It dismisses dialog 3 and clears the
 * previous state, fills the title and description from the item, leaves artist, album, year and
 * shoutcast empty, and then opens dialog 2.
 */
package com.mivorio.dev689882.app761068;

final class TrackInfoRunnable implements Runnable {

	private final Radio218236 radio;
	private final AudioItem item;

	TrackInfoRunnable(Radio218236 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		// Unlike TrackInfoCallbackImpl, this calls updateControlsForTrackInfo before the fields are
		// filled and before showingTrackInfo is set.
		radio.updateControlsForTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
