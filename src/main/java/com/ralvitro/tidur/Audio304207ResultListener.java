package com.ralvitro.tidur;

/**
 * Tied to one track, which it passes on with each result.
 */
final class Audio304207ResultListener implements ListenerHub.Listener {

	final AudioItem track;
	final Audio304207 outer;

  Audio304207ResultListener(Audio304207 audio304207, AudioItem audioitem)
  {
	  outer = audio304207;
    track = audioitem;
  }

  @Override
  public final void onResult(PlaylistResult playlistresult)
  {
	  outer.showTrackInfo(track, playlistresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 update the track info HTML. Other codes are ignored.
    switch(i)
    {
    case -3: 
    case -1: 
      outer.lastTrackInfoHtml = s;
      break;
    }
  }
}
