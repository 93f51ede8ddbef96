package com.ralvitro.tidur;

/**
 * Shows dialog 2 with only the track's own title and description, and the lookup fields blank.
 */
final class Audio304207ShowBlankInfo implements Runnable {

	final AudioItem track;
	final Audio304207 outer;

  Audio304207ShowBlankInfo(Audio304207 audio304207, AudioItem audioitem)
  {
	  outer = audio304207;
    track = audioitem;
  }

  @Override
  public final void run()
  {
	  outer.removeDialog(3);
    outer.stopRefreshAnimation();
    outer.gettingTrackInfoItem = null; outer.trackInfoTask = null;
    outer.trackInfoTitle = track.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = track.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
