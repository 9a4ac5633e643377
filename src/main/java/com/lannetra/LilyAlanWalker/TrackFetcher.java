/*
 * Requests the status page at the root of the stream's server, cuts out the text between the body
 * tags and parses its seven comma-separated fields into a TrackMetadata. fetch() leaves its
 * outcome in result or, through fail(), in error, and report() reads those fields later, so
 * report() must follow the fetch it describes and one fetcher serves one fetch at a time.
 */
package com.lannetra.LilyAlanWalker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream's server and parses its body:
 * current listeners, stream status, peak, max, unique listeners, bitrate and song title,
 * comma-separated (the title may hold commas). fetch() runs in the background; report() then tells
 * the listener, on the caller's thread, the status or why there is none.
 */
public final class TrackFetcher {
   /** The server answered with something that is no status page. */
   static final int NO_STATUS_PAGE = -1;
   /** The server did not answer. */
   static final int NO_ANSWER = -2;
   /** The page's body does not hold the status fields. */
   static final int BAD_STATUS = -3;

   /** SHOUTcast 1 servers hand their pages to browsers only, and the stream to anyone else. */
   private static final String USER_AGENT = "Mozilla/5.0";
   /**
    * Applied to both connecting and reading, so a silent server ends the fetch as NO_ANSWER after
    * at most about 15 s per phase.
    */
   private static final int TIMEOUT_MS = 15000;

   public interface TrackListener {
      void onTrackLoaded(TrackMetadata result);

      void onTrackError(String uri, int code);
   }

   private final TrackListener listener;
   private String uri;
   private TrackMetadata result;
   private int error;

   public TrackFetcher(TrackListener listener) {
      this.listener = listener;
   }

   /** Fetches and parses the status page of the stream at uri; null when there is none. */
   public TrackMetadata fetch(String uri) {
      this.uri = uri;
      String page;
      try {
         final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
         try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
               return fail(NO_STATUS_PAGE);
            }
            page = Playlist.readText(connection.getInputStream());
         } finally {
            // Runs on every exit, including the early return for a non-200 code.
            connection.disconnect();
         }
      } catch (IOException e) {
         return fail(NO_ANSWER);
      }
      // Tags are searched in a lower-cased copy so <BODY> also matches; Locale.US keeps the case
      // mapping independent of the device's language.
      final String lower = page.toLowerCase(Locale.US);
      final int start = lower.indexOf("<body>");
      // When start is -1 this search begins at 0, and the check below rejects the page anyway.
      final int end = lower.indexOf("</body>", start + 1);
      if (start < 0 || end < 0) {
         return fail(NO_STATUS_PAGE);
      }
      // The limit of 7 leaves commas in the title alone: "0,1,5,32,3,128,Artist - Song, Live"
      // gives six numbers and the title "Artist - Song, Live".
      final String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
      if (fields.length < 7) {
         return fail(BAD_STATUS);
      }
      final TrackMetadata metadata = new TrackMetadata();
      try {
         // Each number is trimmed because parseInt rejects surrounding spaces; any non-integer
         // field ends the fetch as BAD_STATUS.
         metadata.currentListeners = Integer.parseInt(fields[0].trim());
         metadata.streamStatus = Integer.parseInt(fields[1].trim());
         metadata.peakListeners = Integer.parseInt(fields[2].trim());
         metadata.maxListeners = Integer.parseInt(fields[3].trim());
         metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
         metadata.bitrate = Integer.parseInt(fields[5].trim());
      } catch (NumberFormatException e) {
         return fail(BAD_STATUS);
      }
      metadata.songTitle = fields[6].trim();
      result = metadata;
      return metadata;
   }

   /** Tells the listener what the last fetch found. */
   public void report() {
      if (result != null) {
         listener.onTrackLoaded(result);
      } else {
         listener.onTrackError(uri, error);
      }
   }

   /**
    * Returns null so each failure path can record its code and leave fetch() in one statement.
    */
   private TrackMetadata fail(int code) {
      error = code;
      return null;
   }
}
