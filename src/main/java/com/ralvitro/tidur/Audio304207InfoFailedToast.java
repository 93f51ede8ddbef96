/*
 * Failure runnable for Audio304207: removes the lookup's dialog 3 and shows a long toast saying
 * the track info is unavailable.
 */
package com.ralvitro.tidur;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast.
 */
final class Audio304207InfoFailedToast implements Runnable {

	final Audio304207 activity;

  Audio304207InfoFailedToast(Audio304207 activity)
  {
	  this.activity = activity;
  }

  @Override
  public final void run()
  {
	  activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
