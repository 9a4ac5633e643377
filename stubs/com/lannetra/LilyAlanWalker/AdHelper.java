/*
 * Both static ad calls return at once and ignore their arguments, and the private constructor
 * blocks instances.
 */
package com.lannetra.LilyAlanWalker;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's helper: there is no ad service here, so no banner is loaded and
 * the layout the screens hand in stays empty.
 */
public final class AdHelper {
   private AdHelper() {
   }

   public static void loadAd(Activity activity, LinearLayout adLayout) {
   }

   public static void reload() {
   }
}
