/*
 * Passes a finished load's result to the owning radio together with the item it was created for.
 * On error codes -3 or -1, it records the URL in the owner's lastBadHtml and ignores any other
 * code.
 */
package com.mivorio.dev689882.app761068;

final class PlaylistLoadCallback implements LoadListener.LoadCallback {
	
	PlaylistLoadCallback(Radio218240 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	private final Radio218240 owner;

	final AudioItem item;
}
