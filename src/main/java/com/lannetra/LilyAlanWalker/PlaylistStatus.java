/*
 * Groups the states for loading, expanding and saving, each with a running state and the results
 * that end it.
 */
package com.lannetra.LilyAlanWalker;

/**
 * What the playlist managers last did, persisted by name in their preferences.
 */
public enum PlaylistStatus {
   UNKNOWN,
   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
}
