/*
 * Holds its Radio218235 and one AudioItem and, when run, removes dialog 3, calls
 * resetTrackInfoState and opens dialog 2 filled from the item alone.
 */
package com.mivorio.dev689882.app761068;

final class Radio218235TrackInfoRunnable
  implements Runnable
{
  final Radio218235 radio;
  final AudioItem item;
  
  Radio218235TrackInfoRunnable(Radio218235 radio, AudioItem item)
  {
	  this.radio = radio;
	  this.item = item;
  }
  
  /**
   * Shows only the item's own title and description. Artist, album, year and shoutcast are left
   * blank.
   */
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.resetTrackInfoState();
    // Here the controls are updated before the fields are set, the reverse of the order in the tag
    // callback.
    radio.updateControlsForTrackInfo();
    radio.infoTitle = item.title;
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoYear = "";
    radio.infoShoutcast = "";
    radio.infoDescription = item.description;
    radio.resetTrackInfoScroll();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
