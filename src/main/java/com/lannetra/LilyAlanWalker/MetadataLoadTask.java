/*
 * Subclasses supply doInBackground, and onPostExecute delivers the TrackMetadata to whichever of
 * the two listeners the chosen constructor set. readTags and release are helpers for subclasses
 * that read tags through a MediaMetadataRetriever.
 */
package com.lannetra.LilyAlanWalker;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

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

   /**
    * Each constructor sets exactly one listener and leaves the other null, so a result is reported
    * through one path only.
    */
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
         // A non-null result is reported as DOWNLOADED and a null one as ERROR, with the result
         // passed either way; the message is always null here.
         loadDone.onLoadDone(metadata != null ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.ERROR,
            null, metadata);
      }
   }

   /** The artist, album and year tags the retriever finds; a missing tag is empty. */
   static TrackMetadata readTags(MediaMetadataRetriever retriever) {
      final TrackMetadata metadata = new TrackMetadata();
      metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
      metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
      metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
      return metadata;
   }

   /**
    * Funnels every tag read so a null from extractMetadata never reaches TrackMetadata.
    */
   private static String tag(MediaMetadataRetriever retriever, int key) {
      final String value = retriever.extractMetadata(key);
      return value != null ? value : "";
   }

   static void release(MediaMetadataRetriever retriever) {
      try {
         retriever.release();
      } catch (IOException e) {
         // Nothing is left to read from it.
      }
   }
}
