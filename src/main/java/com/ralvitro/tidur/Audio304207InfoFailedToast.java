package com.ralvitro.tidur;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. The value 1 is Toast.LENGTH_LONG.
 */
final class Audio304207InfoFailedToast implements Runnable {

	final Audio304207 outer;

  Audio304207InfoFailedToast(Audio304207 audio304207)
  {
	  outer = audio304207;
  }

  @Override
  public final void run()
  {
	  outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
