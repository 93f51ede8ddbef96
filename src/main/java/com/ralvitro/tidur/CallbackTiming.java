/*
 * Names the four int codes 0 to 3 for callback timing; the private constructor keeps the class
 * from being instantiated.
 */
package com.ralvitro.tidur;

/**
 * When an interstitial ad's callback runs, as {@link InterstitialHelperBase#getState()} reports
 * it: before the ad is shown, right after the show attempt, when the ad is closed, or when it is
 * closed or fails to show.
 */
public final class CallbackTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSE = 2;
    public static final int ON_CLOSE_OR_FAILURE = 3;

    private CallbackTiming() {
    }
}
