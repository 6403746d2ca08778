/*
 * Shows track info from the item alone: the title and description come from the item and the other
 * fields are blank. Unlike the callback, it updates the controls before the fields are set and
 * before showingTrackInfo becomes true.
 */
package com.mivorio.dev689882.app761068;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio218238 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio218238 theOwner,
			AudioItem theTrackItem) {
		owner = theOwner;
		item = theTrackItem;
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

}
