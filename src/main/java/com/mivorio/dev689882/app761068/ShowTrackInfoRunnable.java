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
		Radio218238.clearTrackInfo(owner);
		// Views are refreshed right after clearing, before the fields are refilled. Artist, album
		// and year stay empty here.
		Radio218238.refreshTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio218238.prepareTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
