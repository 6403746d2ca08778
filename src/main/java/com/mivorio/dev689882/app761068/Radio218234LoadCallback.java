/*
 * Ties a load for one AudioItem to its Radio218234 owner: a success is handed to showTrackInfo,
 * and a -3 or -1 error stores the failing url in lastBadHtml.
 */
package com.mivorio.dev689882.app761068;

final class Radio218234LoadCallback implements
		LoadListener.LoadCallback {
	final Radio218234 owner;
	final AudioItem item;

	Radio218234LoadCallback(Radio218234 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// Load Callback
	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, int errorCode) {

		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		// Any other error code is ignored, so lastBadHtml keeps its earlier value.
		default:
			break;
		}
	}
}
