/*
 * Picks the player for the screens; the context is ignored and STREAM is always returned.
 */
package com.ralvitro.tidur;

import android.content.Context;

/**
 * The screens' player preferences.
 */
public class PodcastPreferences {

    /**
     * @return the player type the screens use; streaming through AudioService is the only one
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
