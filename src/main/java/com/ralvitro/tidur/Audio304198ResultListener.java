/*
 * Bound to one activity and one audio item. A result goes to the activity's showTrackInfo together
 * with that item.
 */
package com.ralvitro.tidur;

/* Hands a loaded result to the activity and keeps the last error message. */
final class Audio304198ResultListener implements ListenerHub.Listener {

    final Audio304198 activity;

    final AudioItem item;

    Audio304198ResultListener(Audio304198 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int status) {
        // Only ERROR_UNREADABLE and ERROR_NO_PAGE store the message; any other status leaves
        // lastInfoHtml unchanged.
        switch (status) {
            case ListenerHub.ERROR_UNREADABLE:
            case ListenerHub.ERROR_NO_PAGE:
                this.activity.lastInfoHtml = message;
                return;
            default:
                return;
        }
    }
}
