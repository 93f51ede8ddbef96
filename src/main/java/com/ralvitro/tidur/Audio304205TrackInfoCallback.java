package com.ralvitro.tidur;

/* Fills the info dialog with the received track info, or blanks when there is none. */
final class Audio304205TrackInfoCallback implements TrackInfoListener {

    final Audio304205 activity;

    final AudioItem item;

    Audio304205TrackInfoCallback(Audio304205 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopRefreshAnimation();
        Audio304205 audio = this.activity;
        audio.infoTitle = this.item.title;
        // A null trackInfo still opens dialog 2. Artist, album and year are blanked, while title
        // and description always come from the item.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        audio.infoShoutcast = "";
        audio.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        // showingTrackInfo is set before the pending lookup ends and before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null; this.activity.infoTask = null;
        this.activity.showDialog(2);
    }
}
