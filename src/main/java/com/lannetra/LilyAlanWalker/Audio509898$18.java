package com.lannetra.LilyAlanWalker;

/**
 * Shows the track dialog without metadata. Only the title and description come from the item.
 */
final class Audio509898$18 implements Runnable
{
   final Audio509898 this$0;
   final AudioItem val$item;

   Audio509898$18(Audio509898 audio, AudioItem audioitem) {
      this$0 = audio;
      val$item = audioitem;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.trackInfoLoader = null;

      this$0.pendingTrackItem = null;

      this$0.trackInfoTitle = val$item.title;
      // Blanks the other fields so values from an earlier track are not shown.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;

      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
