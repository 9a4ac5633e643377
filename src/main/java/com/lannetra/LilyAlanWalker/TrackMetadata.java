/*
 * A plain holder of public fields, filled in from a file's tags or a stream's status; empty()
 * hands out one shared instance.
 */
package com.lannetra.LilyAlanWalker;

/**
 * What is known about a track beyond its playlist entry: a file's tags, or a live stream's status.
 */
public class TrackMetadata {
   /**
    * Shared by every caller of empty(); its fields are public, so a write to it shows in every
    * empty result.
    */
   private static final TrackMetadata EMPTY = new TrackMetadata();

   public String artist = "";
   public String album = "";
   public String year = "";
   /** 1 while the stream is online, 0 when it is not. */
   public int streamStatus;
   public int currentListeners;
   public int peakListeners;
   public int maxListeners;
   public int uniqueListeners;
   public int bitrate;
   String songTitle = "";

   /** The metadata of a track nothing is known about; compared by reference. */
   public static TrackMetadata empty() {
      return EMPTY;
   }

   public String getSongTitle() {
      return songTitle;
   }
}
