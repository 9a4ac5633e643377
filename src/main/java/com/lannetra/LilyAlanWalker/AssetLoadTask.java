/*
 * Opens the retriever on the asset's descriptor and returns readTags's result, or null on any
 * RuntimeException. The finally block releases the retriever and then closes the descriptor,
 * whether reading worked or not.
 */
package com.lannetra.LilyAlanWalker;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags (artist, album, year) from its asset with MediaMetadataRetriever;
 * the result is null when the asset cannot be read.
 */
public class AssetLoadTask extends MetadataLoadTask<AssetFileDescriptor> {
   public AssetLoadTask(IAsyncLoadDone loadDone) {
      super(loadDone);
   }

   public AssetLoadTask(MetadataLoadListener listener) {
      super(listener);
   }

   @Override
   protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
      final AssetFileDescriptor asset = params[0];
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // Offset and length are needed because an asset's descriptor may cover the whole app
         // package, with the track only a slice of it.
         retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
         return readTags(retriever);
      } catch (RuntimeException e) {
         return null;
      } finally {
         release(retriever);
         try {
            asset.close();
         } catch (IOException e) {
            // Only the descriptor is lost; the tags are read.
         }
      }
   }
}
