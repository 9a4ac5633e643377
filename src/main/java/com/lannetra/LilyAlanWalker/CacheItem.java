/*
 * A mutable per-track record; empty() gives one with an empty file name, unpinned, in state NONE
 * at progress zero.
 */
package com.lannetra.LilyAlanWalker;

/**
 * The audio cache's record of one remote track.
 */
public class CacheItem {
   public enum CacheState {
      NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
   }

   public String fileName = "";
   public boolean pinned;
   public CacheState state = CacheState.NONE;
   public int progress;

   public static CacheItem empty() {
      return new CacheItem();
   }
}
