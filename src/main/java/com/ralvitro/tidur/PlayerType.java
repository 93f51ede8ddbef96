/*
 * Names the only playback mode as a single enum constant.
 */
package com.ralvitro.tidur;

/**
 * How the screens play their tracks: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
