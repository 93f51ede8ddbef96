package com.ralvitro.tidur;

/* Shows the info dialog with only the item's own data. */
final class Audio304198ShowBlankInfo implements Runnable {

    final Audio304198 activity;

    final AudioItem item;

    Audio304198ShowBlankInfo(Audio304198 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        // Here the pending lookup ends before the fields are filled and showingTrackInfo is set,
        // which is the reverse of the track-info callback.
        this.activity.pendingTrackItem = null; this.activity.metadataTask = null;
        Audio304198 audio = this.activity;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
