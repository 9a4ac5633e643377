package com.lannetra.LilyAlanWalker;

/**
 * Reports the fetch of a live stream's status page.
 */
public final class TrackFetcher {
   private TrackFetcher() {
   }

   public interface TrackListener {
      void onTrackLoaded(TrackMetadata result);

      void onTrackError(String uri, int code);
   }
}
