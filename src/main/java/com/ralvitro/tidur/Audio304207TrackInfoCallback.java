/*
 * Lookup callback for Audio304207 bound to one track. It takes the title and description from that
 * track, and only the artist, album and year from the result.
 */
package com.ralvitro.tidur;

/**
 * Fills the track info fields from the lookup, closes dialog 3 and opens dialog 2.
 */
final class Audio304207TrackInfoCallback implements TrackInfoListener {

	final AudioItem track;
	final Audio304207 activity;

  Audio304207TrackInfoCallback(Audio304207 activity, AudioItem item)
  {
	  this.activity = activity;
    track = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	  activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.trackInfoTitle = track.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if(trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is always blank on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = track.description;
    // Each new dialog opens scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // Cleared after the fields are set and just before the dialog shows, which ends the pending
    // lookup.
    activity.gettingTrackInfoItem = null; activity.trackInfoTask = null;
    activity.showDialog(2);
  }
}
