package com.lannetra.LilyAlanWalker;

/**
 * Shows the track dialog without metadata. Only the title and description come from the item.
 */
final class Audio509909$18 implements Runnable
{
   final Audio509909 this$0;
   final AudioItem val$item;

   Audio509909$18(Audio509909 audio, AudioItem audioitem) {
      this$0 = audio;
      val$item = audioitem;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.metadataTask = null;

      this$0.pendingItem = null;

      this$0.trackTitle = val$item.title;
      // Blanks the other fields so values from an earlier track are not shown.
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
      this$0.trackShoutcast = "";
      this$0.trackDescription = val$item.description;

      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
