/*
 * Ties the item a track fetch was started for to the fetch's answer. A loaded result goes, with
 * that item, to the activity's onTrackInfoLoaded; some errors leave the failing uri in
 * lastBadHtml.
 */
package com.lannetra.LilyAlanWalker;

/**
 * Receives the result of a track fetch for the captured item.
 */
final class Audio509909TrackFetchListener implements TrackFetcher.TrackListener
{
   final Audio509909 activity;
   final AudioItem item;

   Audio509909TrackFetchListener(Audio509909 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(TrackMetadata result)
   {
      activity.onTrackInfoLoaded(item, result);
   }

   @Override
   public final void onTrackError(String uri, int code)
   {
      // Only a bad status page or no status page stores the uri. All other codes are dropped.
      if (code == TrackFetcher.BAD_STATUS ||
         code == TrackFetcher.NO_STATUS_PAGE)
         activity.lastBadHtml = uri;
   }
}
