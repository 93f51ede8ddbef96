package com.ralvitro.tidur;

/* Shows the info dialog with only the item's own data. */
final class Audio304205ShowBlankInfo implements Runnable {

    final Audio304205 activity;

    final AudioItem item;

    Audio304205ShowBlankInfo(Audio304205 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.stopRefreshAnimation();
        // Here the pending lookup ends before the fields are filled and showingTrackInfo is set,
        // which is the reverse of the track-info callback.
        this.activity.pendingItem = null; this.activity.infoTask = null;
        Audio304205 audio = this.activity;
        audio.infoTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
