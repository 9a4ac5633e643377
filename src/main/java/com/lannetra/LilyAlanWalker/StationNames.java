/*
 * Station ids are string resource ids; getName resolves one in the context's current locale, and
 * getDefaultId ignores its context.
 */
package com.lannetra.LilyAlanWalker;

import android.content.Context;

/**
 * A station is named by a string resource; the default station is the app itself.
 */
public final class StationNames {
   private StationNames() {
   }

   public static int getDefaultId(Context context) {
      return R.string.app_name;
   }

   public static String getName(Context context, int stationId) {
      return context.getString(stationId);
   }
}
