package com.ralvitro.tidur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Shared by all instances; at most one receiver is registered at a time.
     */
    private static AudioServiceReceiver audioReceiver;
    static Context appContext;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static boolean pendingFlag;
    boolean enabled = true;
    /**
     * Whatever should be run after the user gets an opportunity to see the ad
     */
    private Runnable pendingCallback;

    /**
     * Register an {@link AudioServiceReceiver} instance if none already exists
     *
     * @param context
     *         The context with which to register the receiver
     * @see #unregisterStateReceiver(Context)
     */
    static void registerStateReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvitro.tidur.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter, "com.ralvitro.tidur.permission.BROADCAST", null);
        }
    }

    /**
     * Unregister the {@link AudioServiceReceiver} instance, if one is registered
     *
     * @param context Any context
     */
    static void unregisterStateReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering fails, so the next register call creates and
            // registers a fresh receiver.
            audioReceiver = null;
        }
    }

    /**
     * @return The {@link CallbackTiming} value of the current ad state
     */
    protected abstract int getState();

    /**
     * @param activity The activity to check
     * @return Whether the activity is ready for an ad to be shown on it
     */
    protected abstract boolean isReadyToShow(Activity activity);

    /**
     * @return Whether or not the specific ad has been fully loaded
     */
    protected abstract boolean isLoaded();

    /**
     * Try to show an ad on the given activity
     *
     * @param activity The activity on which to show an ad
     * @return Whether or not an ad was shown.
     */
    protected abstract boolean tryShow(Activity activity);

    /**
     * Load a new ad, if possible
     */
    protected abstract void load();

    /**
     * Optional callback for when the ad managed by this {@link InterstitialHelperBase}
     * instance is shown
     */
    protected void onShown() {
    }

    /**
     * Called when the ad has been closed
     */
    protected final void onClosed() {
        if (getState() == CallbackTiming.ON_CLOSE ||
                getState() == CallbackTiming.ON_CLOSE_OR_FAILURE) {
            runPendingCallback();
        }
        AdHelper.updateState();
    }

    /**
     * Called when the ad has failed to show
     */
    protected final void onFailed() {
        // With ON_CLOSE timing a failure keeps the callback pending; it runs on a later close or
        // is replaced by the next show.
        if (getState() == CallbackTiming.ON_CLOSE_OR_FAILURE) {
            runPendingCallback();
        }
        AdHelper.updateState();
    }

    /**
     * Run any pending callback
     */
    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            // Cleared after running so later hooks for the same show do not run it again.
            pendingCallback = null;
        }
    }

    /**
     * Try to show the given ad on an activity
     *
     * @param activity The activity on which to show the ad
     * @param callback Any callback to run along with the associated ad, whenever it may be shown
     * @return The result of {@link #tryShow(Activity)}
     * @see #tryShow(Activity)
     */
    public final boolean show(Activity activity, Runnable callback) {
        // Replaces any callback still pending from an earlier show; that one is dropped without
        // running.
        pendingCallback = callback;

        if (getState() == CallbackTiming.BEFORE_SHOW) {
            // The callback runs before any attempt to show the ad
            runPendingCallback();
            AdHelper.updateState();
        }

        boolean willTryShow = tryShow(activity);

        // A failed show runs the callback now whatever the timing; if BEFORE_SHOW already ran it,
        // this is a no-op.
        if (!willTryShow ||
                getState() == CallbackTiming.AFTER_SHOW) {
            runPendingCallback();
            AdHelper.updateState();
        }

        return willTryShow;
    }

    /**
     * An internal {@link android.content.BroadcastReceiver} that stores the current audio item
     * when playback is paused
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }

            if ("com.ralvitro.tidur.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ralvitro.tidur.extra.STATE");

                // The extra must hold an exact PlaybackState constant name; valueOf throws if it
                // is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        // Only the first pause after awaitingItem is set stores the item; later
                        // pauses keep it until the flag is set again.
                        if (awaitingItem) {
                            currentItem = (AudioItem) intent.getParcelableExtra("com.ralvitro.tidur.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
