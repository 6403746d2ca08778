package com.mivorio.dev689882.app761068;

/**
 * Forwards the load result for one AudioItem to Radio218239 and keeps the url reported with some
 * status codes.
 */
final class TrackInfoLoadCallback implements LoadListener.LoadCallback
{
	final Radio218239 outer;
	
	final AudioItem item;

	TrackInfoLoadCallback(Radio218239 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
			// Only codes -3 and -1 store the url in lastBadHtml; all other codes are ignored.
			case -3:
			case -1:
				outer.lastBadHtml = url;
				break;
			default:
		}
	}
}
