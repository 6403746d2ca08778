/*
 * Pairs its Radio218237 with the one AudioItem asked about, so onLoaded shows the result for that
 * item.
 */
package com.mivorio.dev689882.app761068;

/**
 * Sends a successful find to the owner. For failure codes -3 and -1 it keeps the stream url in
 * owner.lastBadHtml. Other codes are ignored.
 */
final class Radio218237LoadCallback implements LoadListener.LoadCallback {

	final Radio218237 owner;
	final AudioItem item;
	
	Radio218237LoadCallback(Radio218237 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// With no default case, any code but -3 or -1 leaves lastBadHtml unchanged.
		switch(errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;
		}
	}
}
