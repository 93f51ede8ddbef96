/*
 * Runnable that closes dialog 3 on the given activity and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.ralvitro.tidur;

import android.widget.Toast;

final class Audio304205InfoFailedToast implements Runnable {

    final Audio304205 activity;

    Audio304205InfoFailedToast(Audio304205 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
