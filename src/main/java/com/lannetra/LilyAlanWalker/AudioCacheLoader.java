package com.lannetra.LilyAlanWalker;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO
 */
public class AudioCacheLoader extends IntentService {
   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
   }
}
