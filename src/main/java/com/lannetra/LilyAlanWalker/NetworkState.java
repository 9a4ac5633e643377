/*
 * Both checks go through activeNetwork, which finds the application by reflection, then its
 * ConnectivityManager, then the active NetworkInfo, and gives null at any missing step.
 */
package com.lannetra.LilyAlanWalker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, as the audio cache asks for it: is a network up, and is it connected so
 * that downloads may run. It needs no Context: it asks the running application's
 * ConnectivityManager, and answers false when there is no application or no network.
 */
public final class NetworkState {
   private NetworkState() {
   }

   public static boolean isAvailable() {
      NetworkInfo network = activeNetwork();
      // Available only says a network exists and could be used; isDownloadAllowed asks for an
      // actual connection.
      return network != null && network.isAvailable();
   }

   public static boolean isDownloadAllowed() {
      NetworkInfo network = activeNetwork();
      return network != null && network.isConnected();
   }

   private static NetworkInfo activeNetwork() {
      Context app = application();
      ConnectivityManager manager = app != null
         ? (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
      return manager != null ? manager.getActiveNetworkInfo() : null;
   }

   /** The running application, through android.app.ActivityThread; null if there is none. */
   static Context application() {
      try {
         // The static currentApplication method is invoked with a null receiver; a reflective
         // failure, such as the class or method not being found, yields null.
         return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
      } catch (ReflectiveOperationException e) {
         return null;
      }
   }
}
