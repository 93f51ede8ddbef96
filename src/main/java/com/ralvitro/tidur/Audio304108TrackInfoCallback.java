/*
 * Receives the lookup result for one item and copies it into the Audio304108 screen's trackInfo
 * fields, which dialog 2 then displays.
 */
package com.ralvitro.tidur;

/**
 * Fills the activity's track-info fields for one item, then shows dialog 2.
 */
final class Audio304108TrackInfoCallback implements TrackInfoListener {
    final Audio304108 activity;
    final AudioItem item;
    Audio304108TrackInfoCallback(Audio304108 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // Title and description always come from the item, never from trackInfo.
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves empty strings rather than nulls in the shown fields.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            // Copied as they are, so any of these can still be null if the TrackInfo itself holds
            // null.
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path never fills the shoutcast field.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Starts the dialog scrolled to the top for each new item.
        activity.trackInfoScrollY = 0;
        // The flag is set before showDialog so it is already true when the dialog is shown.
        activity.showingTrackInfo = true;
        // Clearing the pending lookup here, after the fields are set, marks that no request is in
        // flight.
        activity.pendingItem = null; activity.infoLoadTask = null;
        activity.showDialog(2);
    }

}
