/*
 * Runnable that ends a track-info request without tags. It removes dialog 3, clears metadataTask
 * and pendingItem, fills the track fields from the item alone, and shows dialog 2.
 */
package com.lannetra.LilyAlanWalker;

/**
 * Shows the track dialog without metadata. Only the title and description come from the item.
 */
final class Audio509909TrackInfoWithoutTags implements Runnable
{
   final Audio509909 activity;
   final AudioItem item;

   Audio509909TrackInfoWithoutTags(Audio509909 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      activity.metadataTask = null;

      activity.pendingItem = null;

      activity.trackTitle = item.title;
      // Blanks the other fields so values from an earlier track are not shown.
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
      activity.trackShoutcast = "";
      activity.trackDescription = item.description;

      // The scroll offset restarts at 0, and showingTrackInfo is set before showDialog(2) like the
      // other fields.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
