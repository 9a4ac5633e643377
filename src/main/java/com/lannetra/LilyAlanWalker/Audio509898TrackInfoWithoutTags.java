/*
 * Runnable that ends a track-info request without tags. It removes dialog 3, clears the activity's
 * loader reference and pending item, fills the trackInfo fields from the item alone, and shows
 * dialog 2.
 */
package com.lannetra.LilyAlanWalker;

/**
 * Shows the track dialog without metadata. Only the title and description come from the item.
 */
final class Audio509898TrackInfoWithoutTags implements Runnable
{
   final Audio509898 activity;
   final AudioItem item;

   Audio509898TrackInfoWithoutTags(Audio509898 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      activity.trackInfoLoader = null;

      activity.pendingTrackItem = null;

      activity.trackInfoTitle = item.title;
      // Blanks the other fields so values from an earlier track are not shown.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;

      // The scroll offset restarts at 0, and showingTrackInfo is set before showDialog(2) like the
      // other fields.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
