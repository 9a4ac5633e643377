/*
 * Reads the player type from the app's private shared preferences, where it is kept under
 * PLAYER_TYPE as the enum constant's name.
 */
package com.lannetra.LilyAlanWalker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The listener's audio settings.
 */
public final class PodcastPreferences {
   static final String PREFERENCES = "com.sampledev.LilyAlanWalker.PodcastPreferences";
   static final String PLAYER_TYPE = "PLAYER_TYPE";

   private PodcastPreferences() {
   }

   /**
    * The stored player type, STREAM when none is stored or the stored name is unknown.
    */
   public static PlayerType getPlayerType(Context context) {
      SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      try {
         // A missing key yields STREAM's name, and a stored name that matches no PlayerType
         // constant makes valueOf throw, which also falls back to STREAM.
         return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
      } catch (IllegalArgumentException e) {
         return PlayerType.STREAM;
      }
   }
}
