/*
 * Runnable posted when a track-info lookup fails: it closes dialog 3 on the given screen and shows
 * a long toast saying the info could not be read.
 */
package com.ralvitro.tidur;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user.
 */
final class Audio304108InfoFailedToast implements Runnable {
    final Audio304108 activity;
    Audio304108InfoFailedToast(Audio304108 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);

        // Toast needs a Looper thread, so this must run on the main thread.
        Toast.makeText(activity, R.string.unable_to_get_track_info,Toast.LENGTH_LONG)
                .show();
    }

}
