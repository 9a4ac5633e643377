package com.lannetra.LilyAlanWalker;

/**
 * Called with the item's metadata to fill the track fields before dialog 2 is shown.
 */
final class Audio509898$17 implements MetadataLoadTask.MetadataLoadListener {
   final Audio509898 this$0;
   final AudioItem val$item;

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this$0.removeDialog(3);
      this$0.trackInfoLoader = null;

      this$0.trackInfoTitle = val$item.title;
      // Null metadata blanks artist, album and year instead of leaving them null. This also clears
      // values left from an earlier track.
      if (metadata != null) {
         this$0.trackInfoArtist = metadata.artist;
         this$0.trackInfoAlbum = metadata.album;
         this$0.trackInfoYear = metadata.year;
      } else {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;

      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;

      this$0.pendingTrackItem = null;
      this$0.showDialog(2);
   }

   Audio509898$17(Audio509898 audio, AudioItem audioitem) {
      this$0 = audio;
      val$item = audioitem;
   }
}
