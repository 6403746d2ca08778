/*
 * Callback that fills the owner's track-info fields from a TrackInfo result together with the
 * item's own title and description, using empty strings when the result is null. It then marks
 * track info as showing, updates the controls and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev689882.app761068;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	final Radio218238 owner;
	final AudioItem item;
	
	ShowTrackInfoCallback(Radio218238 theOwner,
			AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		
	    owner.showingTrackInfo = true;
	    owner.updateControlsForTrackInfo();
		owner.showDialog(2);
	}
}
