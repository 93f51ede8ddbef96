/*
 * Playlist-request listener bound to one Audio304108 screen and one AudioItem. Results go to
 * showStreamTrackInfo with that item, while the two listed error codes store their message on the
 * screen.
 */
package com.ralvitro.tidur;

/**
 * Callback for a playlist request tied to one item.
 */
final class Audio304108ResultListener implements ListenerHub.Listener {
    final Audio304108 activity;
    final AudioItem item;
    Audio304108ResultListener(Audio304108 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    @Override
    public final void onResult(
            final PlaylistResult result) {
        // Results are handed to the activity together with the item that started the request.
        activity.showStreamTrackInfo(item, result);
    }
    @Override
    public final void onError(String errorMessage, int responsecode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        switch (responsecode) {
            case ListenerHub.ERROR_UNREADABLE:
            case ListenerHub.ERROR_NO_PAGE:
                // Each such error overwrites the field, so it holds only the latest message.
                activity.lastBadHtml = errorMessage;
                break;
        }
    }

}
