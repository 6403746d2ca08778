package com.mivorio.dev689882.app761068;

final class ShowTrackInfoLoadCallback implements LoadListener.LoadCallback {
	final Radio218238 owner;
	final AudioItem item;
    
	ShowTrackInfoLoadCallback(Radio218238 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url in lastBadHtml; every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
