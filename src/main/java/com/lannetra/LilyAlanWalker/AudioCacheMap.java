package com.lannetra.LilyAlanWalker;

import java.util.concurrent.ConcurrentHashMap;

/**
 * TODO issue 7: the map of remote track uris to their cache records.
 */
public class AudioCacheMap {
   public interface DeleteListener {
      void onDelete(String fromuri, String path, boolean success);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   public DeleteListener deleteListener;
   public AudioCacheApi.StatusListener statusListener;
   private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

   public AudioCacheMap(DeleteListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   public boolean hasEntry(String uri) { return uri != null && items.containsKey(uri); }
   public CacheItem getItem(String uri) { return null; }
   public CacheItem.CacheState getState(String uri) { return null; }
   public void setState(String uri, CacheItem.CacheState state) { }
   public void setPinned(String uri, boolean pinned) { }
   public void setProgress(String uri, int progress) { }
   public boolean hasFile(String uri) { return false; }
   public String getPath(String uri) { return ""; }
   public void setPath(String uri, String path) { }
   public String makePath(String uri) { return ""; }
   public String getDirectory() { return ""; }
   public void merge(AudioCacheMap other) { }
}
