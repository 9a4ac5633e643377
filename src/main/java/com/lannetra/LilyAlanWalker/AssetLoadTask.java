package com.lannetra.LilyAlanWalker;

/**
 * TODO issue 5
 */
public class AssetLoadTask extends MetadataLoadTask<android.content.res.AssetFileDescriptor> {
   public AssetLoadTask(IAsyncLoadDone loadDone) {
      super(loadDone);
   }

   public AssetLoadTask(MetadataLoadListener listener) {
      super(listener);
   }

   @Override
   protected TrackMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
      return null;
   }
}
