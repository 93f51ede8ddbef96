package com.ralvitro.tidur;

/**
 * Fills the track info fields from the lookup, closes dialog 3 and opens dialog 2.
 */
final class Audio304207TrackInfoCallback implements TrackInfoListener {

	final AudioItem track;
	final Audio304207 outer;

  Audio304207TrackInfoCallback(Audio304207 audio304207, AudioItem audioitem)
  {
	  outer = audio304207;
    track = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
	  outer.removeDialog(3);
    outer.stopRefreshAnimation();
    outer.trackInfoTitle = track.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if(trackinfo != null)
    {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = track.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.gettingTrackInfoItem = null; outer.trackInfoTask = null;
    outer.showDialog(2);
  }
}
