package com.lannetra.LilyAlanWalker;

/**
 * TODO issue 7
 */
public final class NetworkState {
   private NetworkState() {
   }

   public static boolean isAvailable() {
      return true;
   }

   public static boolean isDownloadAllowed() {
      return true;
   }
}
