package com.ralvitro.tidur;

/**
 * Callback for a playlist request tied to one audioItem.
 */
final class Audio304108ResultListener implements ListenerHub.Listener {
    final /* synthetic */ Audio304108 owner;
    final /* synthetic */ AudioItem audioItem;
    Audio304108ResultListener(Audio304108 audio, AudioItem audioItem) {
        this.owner = audio;
        this.audioItem = audioItem;
    }
    @Override
    public final void onResult(
            final PlaylistResult result) {
        // Results are handed to the owner together with the item that started the request.
        owner.showStreamTrackInfo(audioItem, result);
    }
    @Override
    public final void onError(String errorMessage, int responsecode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        switch (responsecode) {
            case -3:
            case -1:
                owner.lastBadHtml = errorMessage;
                break;
        }
    }

}
