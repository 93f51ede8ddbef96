package com.ralvitro.tidur;

/* Fills the info dialog with the received track info, or blanks when there is none. */
final class Audio304198TrackInfoCallback implements TrackInfoListener {

    final Audio304198 activity;

    final AudioItem item;

    Audio304198TrackInfoCallback(Audio304198 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        Audio304198 audio = this.activity;
        audio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens dialog 2. Artist, album and year are blanked, while title
        // and description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The stream-status field is cleared on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before the pending lookup ends and before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null; this.activity.metadataTask = null;
        this.activity.showDialog(2);
    }
}
