package com.mivorio.dev689882.app761068;

final class Radio218240TrackInfoCallback implements TrackInfoCallback {
	
	Radio218240TrackInfoCallback(Radio218240 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo clears artist, album and year. The fields are set before
		// updateTrackInfoView so the view shows them.
		owner.removeDialog(3);

		owner.switchToTrackInfo();

		owner.trackTitle = item.title;

		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {			
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
				
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.updateTrackInfoView();

		owner.showingTrackInfo = true;
		
        owner.showTrackInfoDetails();

        owner.showDialog(2);
	}

	private final Radio218240 owner;
	final AudioItem item;
}
