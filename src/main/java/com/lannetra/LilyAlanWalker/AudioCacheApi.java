/*
 * Declares the listener that is told each cache record's new state, by uri.
 */
package com.lannetra.LilyAlanWalker;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {
   interface StatusListener {
      void onStatusChanged(String uri, CacheItem.CacheState status);
   }
}
