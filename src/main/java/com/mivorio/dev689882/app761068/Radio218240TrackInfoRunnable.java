/*
 * Shows one AudioItem on its Radio218240 without tags. After dialog 3 is removed and
 * resetTrackInfoState runs, title and description come from the item, every other field is blanked
 * and dialog 2 opens.
 */
package com.mivorio.dev689882.app761068;

final class Radio218240TrackInfoRunnable implements Runnable {
	
	Radio218240TrackInfoRunnable(Radio218240 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.resetTrackInfoState();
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

	private final Radio218240 owner;
	final AudioItem item;
}
