package com.ralvitro.tidur;

/**
 * Fallback that shows dialog 2 with only title and description; all other fields are blank.
 */
final class Audio304108ShowBlankInfo implements Runnable {
    final /* synthetic */ Audio304108 owner;
    final /* synthetic */ AudioItem audioItem;
    Audio304108ShowBlankInfo(Audio304108 audio, AudioItem audioItem) {
        this.owner = audio;
        this.audioItem = audioItem;
    }
    @Override
    public final void run() {
        // Follows the same order as the TrackInfoListener path, except the pending lookup ends before the
        // fields are filled.
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.pendingItem = null; owner.infoLoadTask = null;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
