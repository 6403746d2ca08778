/*
 * Turns the tags read for one AudioItem into the info fields of its Radio218235 and shows them. It
 * removes dialog 3 and calls resetTrackInfoState. It then takes the title and description from the
 * item and artist, album and year from the tags, and resets the scroll. Finally it sets
 * showingTrackInfo, calls updateControlsForTrackInfo and opens dialog 2.
 */
package com.mivorio.dev689882.app761068;

final class Radio218235TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio218235 radio;
  final AudioItem item;
  
  Radio218235TrackInfoCallback(Radio218235 radio, AudioItem item)
  {
	  this.radio = radio;
	  this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.resetTrackInfoState();
    radio.infoTitle = item.title;
    // A null trackInfo blanks artist, album and year, so values from an earlier track are never
    // shown. The shoutcast field is always cleared.
    if (trackInfo != null)
    {
      radio.infoArtist = trackInfo.artist;
      radio.infoAlbum = trackInfo.album;
      radio.infoYear = trackInfo.year;
    }
    else
    {
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoYear = "";
    }
    radio.infoShoutcast = "";
    radio.infoDescription = item.description;
    radio.resetTrackInfoScroll();
    radio.showingTrackInfo = true;
    radio.updateControlsForTrackInfo();
    radio.showDialog(2);
  }
}
