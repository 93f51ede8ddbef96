/*
 * Runnable that shows dialog 2 for an item with no lookup data, after clearing the screen's
 * pending-lookup state.
 */
package com.ralvitro.tidur;

/**
 * Fallback that shows dialog 2 with only title and description; all other fields are blank.
 */
final class Audio304108ShowBlankInfo implements Runnable {
    final Audio304108 activity;
    final AudioItem item;
    Audio304108ShowBlankInfo(Audio304108 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    @Override
    public final void run() {
        // Follows the same order as the TrackInfoListener path, except the pending lookup ends before the
        // fields are filled.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // Nulling both marks that no lookup is running for any item.
        activity.pendingItem = null; activity.infoLoadTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so the freshly shown dialog starts at its top rather than at the previous track's
        // scroll position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
