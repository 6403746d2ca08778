/*
 * Opens dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast set to empty strings.
 */
package com.mivorio.dev689882.app761068;

final class Radio218234TrackInfoRunnable implements Runnable {

	final Radio218234 owner;
	final AudioItem item;

	Radio218234TrackInfoRunnable(Radio218234 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.resetTrackInfoState();

		// Unlike the callback path, controls are updated here before the text fields are filled
		// and before showingTrackInfo becomes true.
		owner.updateControlsForTrackInfo();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
