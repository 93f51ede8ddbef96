package com.ralvitro.tidur;

/**
 * Shows dialog 2 with only the track's own title and description, and the lookup fields blank.
 */
final class Audio304207$18 implements Runnable {

	final AudioItem track;
	final Audio304207 outer;

  Audio304207$18(Audio304207 audio304207, AudioItem audioitem)
  {
	  outer = audio304207;
    track = audioitem;
  }

  @Override
  public final void run()
  {
	  outer.removeDialog(3);
    Audio304207.access$5100(outer);
    Audio304207.access$5300(outer);
    outer.trackInfoTitle = track.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = track.description;
    Audio304207.access$4900(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
