/*
 * Completes a track-info request once the metadata task ends. It removes dialog 3 and drops the
 * activity's task reference and pending item. It then copies the item's title and description and
 * the found tags into the activity's trackInfo fields, and shows dialog 2. Every field is set
 * before showDialog(2), so the dialog sees only this track's values.
 */
package com.lannetra.LilyAlanWalker;

/**
 * Called with the item's metadata to fill the track fields before dialog 2 is shown.
 */
final class Audio509898MetadataListener implements MetadataLoadTask.MetadataLoadListener {
   final Audio509898 activity;
   final AudioItem item;

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      activity.removeDialog(3);
      activity.trackInfoLoader = null;

      activity.trackInfoTitle = item.title;
      // Null metadata blanks artist, album and year instead of leaving them null. This also clears
      // values left from an earlier track.
      if (metadata != null) {
         activity.trackInfoArtist = metadata.artist;
         activity.trackInfoAlbum = metadata.album;
         activity.trackInfoYear = metadata.year;
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      // No Shoutcast text is known for this kind of track, so it is always blanked here.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;

      // The stored scroll offset restarts at 0 for each new track.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;

      activity.pendingTrackItem = null;
      activity.showDialog(2);
   }

   Audio509898MetadataListener(Audio509898 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
}
