package com.lannetra.LilyAlanWalker;

/**
 * Receives the result of a track fetch for the captured item.
 */
final class Audio509909$16 implements TrackFetcher.TrackListener
{
   final Audio509909 this$0;
   final AudioItem val$item;

   Audio509909$16(Audio509909 audio, AudioItem audioitem) {
      this$0 = audio;
      val$item = audioitem;
   }

   @Override
   public final void onTrackLoaded(TrackMetadata result)
   {
      this$0.onTrackInfoLoaded(val$item, result);
   }

   @Override
   public final void onTrackError(String s, int i)
   {
      // Only error codes -3 and -1 store the error text. All other codes are dropped.
      if (i == -3 ||
         i == -1)
         this$0.lastBadHtml = s;
   }
}
