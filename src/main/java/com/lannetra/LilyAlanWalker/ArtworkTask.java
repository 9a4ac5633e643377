package com.lannetra.LilyAlanWalker;

/**
 * TODO issue 5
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
      return null;
   }
}
