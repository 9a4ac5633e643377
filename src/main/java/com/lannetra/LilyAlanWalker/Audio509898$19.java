package com.lannetra.LilyAlanWalker;

import android.widget.Toast;

final class Audio509898$19 implements Runnable
{
   final Audio509898 this$0;

   Audio509898$19(Audio509898 audio) {
      this$0 = audio;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      // The duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
