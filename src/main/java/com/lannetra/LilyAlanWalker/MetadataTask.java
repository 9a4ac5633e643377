package com.lannetra.LilyAlanWalker;

/**
 * TODO issue 5
 */
public class MetadataTask extends MetadataLoadTask<String> {
   public MetadataTask(IAsyncLoadDone loadDone) {
      super(loadDone);
   }

   public MetadataTask(MetadataLoadListener listener) {
      super(listener);
   }

   @Override
   protected TrackMetadata doInBackground(String... params) {
      return null;
   }
}
