/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.lannetra.LilyAlanWalker;

import android.widget.Toast;

final class Audio509898TrackInfoError implements Runnable
{
   final Audio509898 activity;

   Audio509898TrackInfoError(Audio509898 activity) {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
