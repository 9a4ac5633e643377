package com.lannetra.LilyAlanWalker;

import android.os.AsyncTask;

/**
 * Loads a track's metadata in the background and reports on the main thread to the listener the
 * screen handed it.
 */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, TrackMetadata> {

   public interface MetadataLoadListener {
      void onMetadataLoaded(TrackMetadata metadata);
   }

   private final IAsyncLoadDone loadDone;
   private final MetadataLoadListener metadataListener;

   protected MetadataLoadTask(IAsyncLoadDone loadDone) {
      this.loadDone = loadDone;
      this.metadataListener = null;
   }

   protected MetadataLoadTask(MetadataLoadListener metadataListener) {
      this.loadDone = null;
      this.metadataListener = metadataListener;
   }

   @Override
   protected void onPostExecute(TrackMetadata metadata) {
      if (metadataListener != null) {
         metadataListener.onMetadataLoaded(metadata);
      }
      if (loadDone != null) {
         loadDone.onLoadDone(metadata != null ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.ERROR,
            null, metadata);
      }
   }
}
