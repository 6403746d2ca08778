package com.mivorio.dev689882.app761068;

final class TrackLoadCallback implements LoadListener.LoadCallback {

	private final Radio218236 radio;
	private final AudioItem item;

	TrackLoadCallback(Radio218236 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url in lastBadHtml. Every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = url;
		}
	}
}
