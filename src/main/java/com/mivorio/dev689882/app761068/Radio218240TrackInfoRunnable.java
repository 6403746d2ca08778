package com.mivorio.dev689882.app761068;

final class Radio218240TrackInfoRunnable implements Runnable {
	
	Radio218240TrackInfoRunnable(Radio218240 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.switchToTrackInfo();
		owner.showTrackInfoDetails();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.updateTrackInfoView();

		owner.showingTrackInfo = true;
		
        owner.showDialog(2);
	}

	private final Radio218240 owner;
	final AudioItem item;
}
