/*
 * Runnable for Audio304207 that ends the running lookup, stops the refresh animation and shows
 * dialog 2 with the lookup fields blank.
 */
package com.ralvitro.tidur;

/**
 * Shows dialog 2 with only the track's own title and description, and the lookup fields blank.
 */
final class Audio304207ShowBlankInfo implements Runnable {

	final AudioItem track;
	final Audio304207 activity;

  Audio304207ShowBlankInfo(Audio304207 activity, AudioItem item)
  {
	  this.activity = activity;
    track = item;
  }

  @Override
  public final void run()
  {
	  activity.removeDialog(3);
    activity.stopRefreshAnimation();
    // Cleared before the fields are filled, so the screen no longer counts this track as being
    // looked up.
    activity.gettingTrackInfoItem = null; activity.trackInfoTask = null;
    activity.trackInfoTitle = track.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = track.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
