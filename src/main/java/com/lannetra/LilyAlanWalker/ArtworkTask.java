/*
 * Runs on the task's background thread: points a MediaMetadataRetriever at the URL given as first
 * parameter, with no extra request headers, and returns what readTags makes of it. Any
 * RuntimeException from opening or reading gives null, and the retriever is released in every
 * case.
 */
package com.lannetra.LilyAlanWalker;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote audio file's tags (artist, album, year) from its URL with MediaMetadataRetriever;
 * the result is null when the file cannot be read.
 */
public class ArtworkTask extends MetadataLoadTask<String> {
   public ArtworkTask(IAsyncLoadDone loadDone) {
      super(loadDone);
   }

   public ArtworkTask(MetadataLoadListener listener) {
      super(listener);
   }

   @Override
   protected TrackMetadata doInBackground(String... params) {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(params[0], new HashMap<String, String>());
         return readTags(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         release(retriever);
      }
   }
}
