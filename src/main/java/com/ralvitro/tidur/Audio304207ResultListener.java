/*
 * Playlist-request listener for Audio304207. It forwards each result with its track to
 * showTrackInfo and keeps the message of the two listed errors.
 */
package com.ralvitro.tidur;

/**
 * Tied to one track, which it passes on with each result.
 */
final class Audio304207ResultListener implements ListenerHub.Listener {

	final AudioItem track;
	final Audio304207 activity;

  Audio304207ResultListener(Audio304207 activity, AudioItem item)
  {
	  this.activity = activity;
    track = item;
  }

  @Override
  public final void onResult(PlaylistResult result)
  {
	  activity.showTrackInfo(track, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update the track info HTML. Other codes are ignored.
    switch(code)
    {
    case ListenerHub.ERROR_UNREADABLE:
    case ListenerHub.ERROR_NO_PAGE:
      // Overwritten by each such error, so only the latest message is kept.
      activity.lastTrackInfoHtml = message;
      break;
    }
  }
}
