/*
 * Completes a track-info request once the metadata task ends. It removes dialog 3 and clears
 * metadataTask and pendingItem. It then copies the item's title and description and the found tags
 * into the activity's track fields, and shows dialog 2. Every field is set before showDialog(2),
 * so the dialog sees only this track's values.
 */
package com.lannetra.LilyAlanWalker;

/**
 * Called with the item's metadata to fill the track fields before dialog 2 is shown.
 */
final class Audio509909MetadataListener implements MetadataLoadTask.MetadataLoadListener {
   final Audio509909 activity;
   final AudioItem item;

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata)
   {
      activity.removeDialog(3);
      activity.metadataTask = null;

      activity.trackTitle = item.title;
      // Null metadata blanks artist, album and year instead of leaving them null. This also clears
      // values left from an earlier track.
      if (metadata != null) {
         activity.trackArtist = metadata.artist;
         activity.trackAlbum = metadata.album;
         activity.trackYear = metadata.year;
      } else {
         activity.trackArtist = "";
         activity.trackAlbum = "";
         activity.trackYear = "";
      }
      // No Shoutcast text is known for this kind of track, so it is always blanked here.
      activity.trackShoutcast = "";
      activity.trackDescription = item.description;

      // The stored scroll offset restarts at 0 for each new track.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;

      activity.pendingItem = null;
      activity.showDialog(2);
   }

   Audio509909MetadataListener(Audio509909 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
}
