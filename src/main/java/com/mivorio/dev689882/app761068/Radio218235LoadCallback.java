/*
 * Reports a load for one AudioItem back to its Radio218235: onLoaded passes that item and the
 * result to showTrackInfo, while onError at most records the failing url.
 */
package com.mivorio.dev689882.app761068;

final class Radio218235LoadCallback
  implements LoadListener.LoadCallback
{
  final Radio218235 radio;
  final AudioItem item;
  
  Radio218235LoadCallback(Radio218235 radio, AudioItem item)
  {
	  this.radio = radio;
	  this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    this.radio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the failing url in lastBadHtml. Every other error code is
    // ignored.
    switch (code)
    {
    case -3:
    case -1:
      this.radio.lastBadHtml = url;
      break;
    default:
      break;
    }
  }
}
