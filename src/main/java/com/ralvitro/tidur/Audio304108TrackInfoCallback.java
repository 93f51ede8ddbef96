package com.ralvitro.tidur;

/**
 * Fills the owner's track-info fields for one audioItem, then shows dialog 2.
 */
final class Audio304108TrackInfoCallback implements TrackInfoListener {
    final /* synthetic */ Audio304108 owner;
    final /* synthetic */ AudioItem audioItem;
    Audio304108TrackInfoCallback(Audio304108 audio, AudioItem audioItem) {
        this.owner = audio;
        this.audioItem = audioItem;
    }
    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.hideRefreshAction();
        // Title and description always come from the item, never from trackInfo.
        owner.trackInfoTitle = audioItem.title;
        // A null trackInfo leaves empty strings rather than nulls in the shown fields.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog so it is already true when the dialog is shown.
        owner.showingTrackInfo = true;
        owner.pendingItem = null; owner.infoLoadTask = null;
        owner.showDialog(2);
    }

}
