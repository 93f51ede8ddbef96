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
        // Here the panel is updated before the fields are filled and infoReady is set, which is
        // the reverse of the track-info callback.
        this.activity.updateTrackInfoPanel();
        Audio304205 audio = this.activity;
        audio.infoTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
