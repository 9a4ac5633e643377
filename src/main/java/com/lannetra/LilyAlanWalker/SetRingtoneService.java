package com.lannetra.LilyAlanWalker;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO
 */
public class SetRingtoneService extends IntentService {
   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
   }
}
