package com.lannetra.LilyAlanWalker;

/**
 * Called with the item's metadata to fill the track fields before dialog 2 is shown.
 */
final class Audio509909$17 implements MetadataLoadTask.MetadataLoadListener {
   final Audio509909 this$0;
   final AudioItem val$item;

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata)
   {
      this$0.removeDialog(3);
      this$0.metadataTask = null;

      this$0.trackTitle = val$item.title;
      // Null metadata blanks artist, album and year instead of leaving them null. This also clears
      // values left from an earlier track.
      if (metadata != null) {
         this$0.trackArtist = metadata.artist;
         this$0.trackAlbum = metadata.album;
         this$0.trackYear = metadata.year;
      } else {
         this$0.trackArtist = "";
         this$0.trackAlbum = "";
         this$0.trackYear = "";
      }
      this$0.trackShoutcast = "";
      this$0.trackDescription = val$item.description;

      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;

      this$0.pendingItem = null;
      this$0.showDialog(2);
   }

   Audio509909$17(Audio509909 audio, AudioItem audioitem) {
      this$0 = audio;
      val$item = audioitem;
   }
}
