/*
 * Playlist keeps tracks, a current index (-1 for none) and a play order, and moveNext and
 * movePrevious step through them under the shuffle and repeat modes. PlaylistExpander builds a
 * Playlist from resource string arrays, reading any .m3u or .pls entry from the assets or over
 * HTTP and splicing in its tracks. PlaylistLoader writes a Playlist as JSON to app storage and
 * reads it back through load, then createPlaylist. The static appContext, set by
 * PlaylistExpander's Context constructor or by PlaylistLoader.load, is what lets the expander open
 * asset playlists.
 */
package com.lannetra.LilyAlanWalker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, a shuffle order and repeat rules. The screens
 * and AudioService share one Playlist object, so both see the same current track and state.
 */
public class Playlist {

   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   /** Who made the playlist: the app from its resources, or the listener. */
   public enum PlaylistOrigin { AUTOMATIC, USER }

   /** Why the playlist moves on: the listener asked, or the current track finished. */
   public enum AdvanceReason { MANUAL, COMPLETED }

   /** The kinds of entries in the track-type arrays. */
   public enum TrackType {
      FILE, STREAM, PLAYLIST;

      public boolean isLiveStream() {
         return this == STREAM;
      }

      /** The type a track-type entry names, or fallback for an empty or unknown one. */
      static TrackType fromName(String name, TrackType fallback) {
         // Matching ignores case and surrounding spaces, so " stream " gives STREAM; null, empty
         // or unknown names give fallback.
         if (name != null) {
            for (TrackType type : values()) {
               if (type.name().equalsIgnoreCase(name.trim())) {
                  return type;
               }
            }
         }
         return fallback;
      }
   }

   /** The application, for reading the playlist files bundled as assets. */
   private static Context appContext;

   public String id;
   public String name;
   public String title;
   public String author;
   public String description;
   public int flags;
   public String audioFolder;
   public String defaultTrackType;
   public String fileExtension;
   public String defaultDescription;
   public PlaylistOrigin origin;
   public ShuffleMode shuffleMode;
   public RepeatMode repeatMode;
   /**
    * Starts as Stopped; Playlist only stores it, so the screens and the service read one shared
    * value.
    */
   public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

   /**
    * The constructor copies the given list, so later changes to the caller's list do not reach the
    * playlist.
    */
   private final List<AudioItem> tracks;
   /** Track indexes in play order; the identity order unless shuffled. */
   private List<Integer> order;
   /** Whether order was shuffled; a SHUFFLE playlist that never was (one read from a file) is on first use. */
   private boolean orderShuffled;
   /**
    * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
    */
   private int currentIndex = -1;

   /**
    * order starts as the identity, e.g. [0, 1, 2] for three tracks, and orderShuffled starts
    * false.
    */
   Playlist(List<AudioItem> tracks) {
      this.tracks = new ArrayList<>(tracks);
      this.order = new ArrayList<>();
      for (int i = 0; i < tracks.size(); i++) {
         order.add(i);
      }
   }

   public int size() {
      return tracks.size();
   }

   public boolean isValidIndex(int index) {
      return index >= 0 && index < tracks.size();
   }

   public AudioItem getItem(int index) {
      return isValidIndex(index) ? tracks.get(index) : null;
   }

   public String getTrackUri(int index) {
      return isValidIndex(index) ? tracks.get(index).uri : null;
   }

   public int getCurrentIndex() {
      return currentIndex;
   }

   public void setCurrentIndex(int index) {
      currentIndex = isValidIndex(index) ? index : -1;
   }

   public boolean isCurrentIndex(int index) {
      // -1 never counts as current, so isCurrentIndex(-1) is false even when no track is selected.
      return currentIndex != -1 && currentIndex == index;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   public int indexOf(AudioItem item) {
      for (int i = 0; i < tracks.size(); i++) {
         // Matches by AudioItem.isSameTrack, not by reference; when a track appears twice the
         // first wins.
         if (tracks.get(i).isSameTrack(item)) {
            return i;
         }
      }
      return -1;
   }

   public int indexOfUri(String uri) {
      for (int i = 0; i < tracks.size(); i++) {
         // Exact string match on uri; a null uri matches nothing.
         if (uri != null && uri.equals(tracks.get(i).uri)) {
            return i;
         }
      }
      return -1;
   }

   /** The same playlist, perhaps another copy of it: the ids match. */
   public boolean isSamePlaylist(Playlist other) {
      // Two playlists whose ids are null are never the same, however alike they are otherwise.
      return other != null && id != null && id.equals(other.id);
   }

   /** The same playlist with the same tracks in the same order. */
   public boolean isEqual(Playlist other) {
      // Sizes are compared first so the pairwise loop never reads past the other list.
      if (!isSamePlaylist(other) || other.size() != size()) {
         return false;
      }
      for (int i = 0; i < tracks.size(); i++) {
         if (!tracks.get(i).isSameTrack(other.tracks.get(i))) {
            return false;
         }
      }
      return true;
   }

   /** Whether shuffling the other playlist reorders this one too: they are one object. */
   public boolean sharesOrderWith(Playlist other) {
      // Reference equality: an equal copy has its own order list, so shuffling one leaves the
      // other's order as it was.
      return other == this;
   }

   /**
    * Playlists are handed between the screens and AudioService on the main thread only; a sync
    * from any other thread would race the player.
    */
   public static void beginSync() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         throw new IllegalStateException("Playlists are synced on the main thread only");
      }
   }

   /** A new random play order; the current track, if any, comes first so it plays on. */
   public void shuffle() {
      List<Integer> shuffled = new ArrayList<>();
      for (int i = 0; i < tracks.size(); i++) {
         if (i != currentIndex) {
            shuffled.add(i);
         }
      }
      Collections.shuffle(shuffled);
      // E.g. four tracks with current 2 give [2, then 0, 1 and 3 in random order]; with current -1
      // nothing is inserted and all four are shuffled.
      if (isValidIndex(currentIndex)) {
         shuffled.add(0, currentIndex);
      }
      order = shuffled;
      // Marks the order so playOrder does not reshuffle it on every move.
      orderShuffled = true;
   }

   /**
    * Under SHUFFLE the stored order is used, shuffled once if it never was; otherwise a fresh
    * identity order is built on each call, so a switch back to SEQUENTIAL ignores the stored order
    * without discarding it.
    */
   private List<Integer> playOrder() {
      if (shuffleMode == ShuffleMode.SHUFFLE) {
         if (!orderShuffled) {
            shuffle();
         }
         return order;
      }
      List<Integer> sequential = new ArrayList<>();
      for (int i = 0; i < tracks.size(); i++) {
         sequential.add(i);
      }
      return sequential;
   }

   /**
    * Moves to the track that plays next. A finished track plays again under ONE_TRACK; after the
    * last track the list wraps under ALL_TRACKS and ends otherwise. Returns false when there is
    * no next track, leaving the current one as it was.
    */
   public boolean moveNext(AdvanceReason reason) {
      if (tracks.isEmpty()) {
         return false;
      }
      // A completed track under ONE_TRACK keeps currentIndex and reports true so the same track
      // restarts; a MANUAL skip ignores ONE_TRACK and moves on.
      if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
         return true;
      }
      List<Integer> playOrder = playOrder();
      // With no current track indexOf gives -1, so position + 1 is 0 and the first track in play
      // order is chosen. E.g. order [2, 0, 1] with current 0: position 1, so next is 1; from 1, at
      // the end, ALL_TRACKS wraps to 2 and other modes return false.
      int position = playOrder.indexOf(currentIndex);
      if (position + 1 < playOrder.size()) {
         currentIndex = playOrder.get(position + 1);
         return true;
      }
      if (repeatMode == RepeatMode.ALL_TRACKS) {
         currentIndex = playOrder.get(0);
         return true;
      }
      return false;
   }

   /** Moves to the track before the current one, wrapping to the last under ALL_TRACKS. */
   public boolean movePrevious() {
      if (tracks.isEmpty()) {
         return false;
      }
      List<Integer> playOrder = playOrder();
      // Unlike moveNext, a missing current track is handled after the ALL_TRACKS wrap, so
      // ALL_TRACKS picks the last track in play order and other modes the first. E.g. order [2, 0,
      // 1] with current 2 at position 0: ALL_TRACKS goes to 1, OFF returns false.
      int position = playOrder.indexOf(currentIndex);
      if (position > 0) {
         currentIndex = playOrder.get(position - 1);
         return true;
      }
      if (repeatMode == RepeatMode.ALL_TRACKS) {
         currentIndex = playOrder.get(playOrder.size() - 1);
         return true;
      }
      if (position == -1) {
         currentIndex = playOrder.get(0);
         return true;
      }
      return false;
   }

   /** Whether the arrays list a playlist file, which the manager has to expand into its tracks. */
   public static boolean hasExpandableTracks(Context context, int typesId, int filesId) {
      // A types array shorter than files leaves later entries judged by name alone; a missing or
      // unknown type counts as FILE here, and a playlist extension expands an entry whatever its
      // type.
      Resources resources = context.getResources();
      String[] types = resources.getStringArray(typesId);
      String[] files = resources.getStringArray(filesId);
      for (int i = 0; i < files.length; i++) {
         String type = i < types.length ? types[i] : null;
         if (TrackType.fromName(type, TrackType.FILE) == TrackType.PLAYLIST || isPlaylistFile(files[i])) {
            return true;
         }
      }
      return false;
   }

   static boolean isPlaylistFile(String file) {
      String lower = file == null ? "" : file.toLowerCase(Locale.US);
      // The query is cut off before the extension test, so "list.m3u?x=1" counts while
      // "list.mp3?f=.m3u" does not; case is ignored.
      int query = lower.indexOf('?');
      if (query >= 0) {
         lower = lower.substring(0, query);
      }
      return lower.endsWith(".m3u") || lower.endsWith(".m3u8") || lower.endsWith(".pls");
   }

   private static String entry(String[] values, int index, String fallback) {
      String value = values != null && index < values.length ? values[index] : null;
      // Null or short arrays and empty entries fall back, so titles, descriptions and types may be
      // shorter than files.
      return value == null || value.length() == 0 ? fallback : value;
   }

   /**
    * Builds a playlist from the resource arrays. A playlist file among them (.m3u or .pls, in
    * the assets under audioFolder or at an http URL) is read and replaced by its entries.
    */
   public static class PlaylistExpander {
      /**
       * PENDING until the first addTracks, RUNNING while adding, then DONE or FAILED; cancel()
       * sets CANCELLED at any time.
       */
      private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

      public String id;
      public String name;
      public String title;
      public String author;
      public String description;
      public int flags;
      public String audioFolder;
      public String defaultTrackType;
      public String fileExtension;
      public String defaultDescription;
      /**
       * Unless the caller sets otherwise, a playlist is automatic, sequential and non-repeating.
       */
      public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;

      private final List<AudioItem> tracks = new ArrayList<>();
      /**
       * Volatile so a cancel() from another thread is seen by the addTracks loop, which stops
       * between entries.
       */
      private volatile State state = State.PENDING;

      /**
       * Only stores the application context in the static appContext, which readPlaylistFile needs
       * for asset playlists; id and name stay null.
       */
      public PlaylistExpander(Context context) {
         appContext = context.getApplicationContext();
      }

      /**
       * Sets no appContext, so asset playlists open only if an earlier Context constructor or
       * PlaylistLoader.load set one.
       */
      public PlaylistExpander(String id, String name) {
         this.id = id;
         this.name = name;
      }

      public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
         Resources resources = context.getResources();
         return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
            resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
      }

      public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
         // A cancelled expander takes no further tracks; build still makes a playlist from those
         // already added.
         if (state == State.CANCELLED) {
            return this;
         }
         // Each call sets RUNNING again, so several addTracks calls append to one track list.
         state = State.RUNNING;
         // Entries with no usable type take defaultTrackType, or FILE when that is unset or
         // unknown.
         TrackType fallback = TrackType.fromName(defaultTrackType, TrackType.FILE);
         for (int i = 0; i < files.length && state == State.RUNNING; i++) {
            String file = files[i];
            // The extension is added only when no dot follows the last slash: with fileExtension
            // "mp3", "songs/intro" becomes "songs/intro.mp3", "songs/intro.ogg" stays, and
            // "v1.0/intro" still gets it, since a dot in a folder name does not count.
            if (fileExtension != null && fileExtension.length() > 0 && file.lastIndexOf('.') <= file.lastIndexOf('/')) {
               file = file + (fileExtension.startsWith(".") ? "" : ".") + fileExtension;
            }
            TrackType type = TrackType.fromName(entry(types, i, null), fallback);
            // A read failure marks the expander FAILED, which ends the loop and makes build return
            // null.
            if (type == TrackType.PLAYLIST || isPlaylistFile(file)) {
               try {
                  readPlaylistFile(file);
               } catch (IOException e) {
                  e.printStackTrace();
                  state = State.FAILED;
               }
            } else {
               // A missing title uses the file name, a missing description defaultDescription.
               tracks.add(new AudioItem(file, entry(titles, i, file), entry(descriptions, i, defaultDescription), type));
            }
         }
         if (state == State.RUNNING) {
            state = State.DONE;
         }
         return this;
      }

      private void readPlaylistFile(String file) throws IOException {
         // Only http and https names are fetched; anything else is opened as an asset under
         // audioFolder.
         boolean remote = file.startsWith("http://") || file.startsWith("https://");
         String text;
         if (remote) {
            HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
            // Without these limits a silent server could hold the expanding thread with no end.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
               if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                  throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
               }
               text = readText(connection.getInputStream());
            } finally {
               connection.disconnect();
            }
         } else {
            if (appContext == null) {
               throw new IOException("No context to read " + file);
            }
            text = readText(appContext.getAssets().open(assetPath(audioFolder, file)));
         }
         // Entries are relative to the playlist file: its URL, or its folder among the assets.
         int slash = file.lastIndexOf('/');
         // E.g. "lists/radio.m3u" gives the base "lists/", and a bare "radio.m3u" an empty base.
         String base = slash >= 0 ? file.substring(0, slash + 1) : "";
         // contains rather than endsWith, so a remote "radio.pls?x=1" is still parsed as PLS.
         boolean pls = file.toLowerCase(Locale.US).contains(".pls");
         for (String[] entry : pls ? parsePls(text) : parseM3u(text)) {
            String uri = entry[0];
            // Entries with a scheme are kept. A remote list resolves the rest against its own URL,
            // so "a.mp3" lands in the list's folder and "/a.mp3" at the server root; an asset list
            // prefixes base only to entries not starting with a slash.
            if (!uri.contains("://") && (remote || !uri.startsWith("/"))) {
               uri = remote ? new URL(new URL(file), uri).toString() : base + uri;
            }
            // A length of -1 marks a live stream in both formats.
            TrackType type = "-1".equals(entry[2]) ? TrackType.STREAM : TrackType.FILE;
            // A missing or empty title falls back to the uri.
            String trackTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : uri;
            tracks.add(new AudioItem(uri, trackTitle, defaultDescription, type));
         }
      }

      /** Entries of an M3U file as {uri, title, length}. */
      private static List<String[]> parseM3u(String text) {
         // An #EXTINF line sets length and title for the next non-comment line only, and both
         // reset after each entry. E.g. "#EXTINF:-1,Live" then "radio" gives {radio, Live, -1}; an
         // #EXTINF without a comma gives a null title.
         List<String[]> entries = new ArrayList<>();
         String title = null;
         String length = null;
         for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
               String info = line.substring("#EXTINF:".length());
               int comma = info.indexOf(',');
               length = (comma >= 0 ? info.substring(0, comma) : info).trim();
               title = comma >= 0 ? info.substring(comma + 1).trim() : null;
            } else if (line.length() > 0 && !line.startsWith("#")) {
               entries.add(new String[] { line, title, length });
               title = null;
               length = null;
            }
         }
         return entries;
      }

      /** Entries of a PLS file as {uri, title, length}, in the order of their numbers. */
      private static List<String[]> parsePls(String text) {
         List<String[]> entries = new ArrayList<>();
         for (String line : text.split("\r?\n")) {
            int equals = line.indexOf('=');
            if (equals < 0) {
               continue;
            }
            String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
            String value = line.substring(equals + 1).trim();
            for (String field : new String[] { "file", "title", "length" }) {
               // A key of "file2" selects field file and number 2, so its value fills slot 0 of
               // entries[1], the list being padded with empty entries up to that number; keys may
               // come in any order, and a suffix that is not a number is skipped.
               if (key.startsWith(field) && key.length() > field.length()) {
                  int number;
                  try {
                     number = Integer.parseInt(key.substring(field.length()));
                  } catch (NumberFormatException e) {
                     continue;
                  }
                  while (entries.size() < number) {
                     entries.add(new String[3]);
                  }
                  entries.get(number - 1)[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = value;
               }
            }
         }
         // Entries with no File key, such as a lone Title3, are dropped so every result has a uri.
         List<String[]> files = new ArrayList<>();
         for (String[] entry : entries) {
            if (entry[0] != null) {
               files.add(entry);
            }
         }
         return files;
      }

      public void cancel() {
         state = State.CANCELLED;
      }

      public boolean isCancelled() {
         return state == State.CANCELLED;
      }

      public boolean isPending() {
         return state == State.PENDING;
      }

      public boolean isRunning() {
         return state == State.RUNNING;
      }

      /** The playlist, or null when a playlist file could not be read. */
      public Playlist build() {
         // A failed playlist file yields no playlist at all rather than the tracks read so far; a
         // cancelled expander still builds.
         if (state == State.FAILED) {
            return null;
         }
         Playlist playlist = new Playlist(tracks);
         playlist.id = id;
         playlist.name = name;
         playlist.title = title;
         playlist.author = author;
         playlist.description = description;
         playlist.flags = flags;
         playlist.audioFolder = audioFolder;
         playlist.defaultTrackType = defaultTrackType;
         playlist.fileExtension = fileExtension;
         playlist.defaultDescription = defaultDescription;
         playlist.origin = origin;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         // Shuffled at build time, with no current track yet, so every track takes a random place.
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
         return playlist;
      }
   }

   /** Where a bundled track lies among the assets: under the playlist's folder, if it has one. */
   static String assetPath(String audioFolder, String file) {
      return audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + file : file;
   }

   /**
    * The whole stream is read as UTF-8, and it is closed even when reading fails.
    */
   static String readText(InputStream in) throws IOException {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
         }
         return new String(out.toByteArray(), StandardCharsets.UTF_8);
      } finally {
         in.close();
      }
   }

   /**
    * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
    */
   public static class PlaylistLoader {
      /**
       * Only load and save set these, apart from CANCEL_REQUESTED, which is written into the
       * public state from outside: finish turns it into CANCELLED if it arrives while load or save
       * runs, and LOADING or SAVING overwrites it if it was set before the call.
       */
      public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCEL_REQUESTED, CANCELLED }

      public volatile State state = State.IDLE;
      /** When the loaded file was saved, in epoch milliseconds. */
      public long savedMilliSecs;

      private final Playlist playlist;
      private JSONObject loaded;

      public PlaylistLoader() {
         this(null);
      }

      public PlaylistLoader(Playlist playlist) {
         this.playlist = playlist;
      }

      public boolean isLoading() {
         return state == State.LOADING;
      }

      public boolean isSaving() {
         return state == State.SAVING;
      }

      public boolean isCancelled() {
         return state == State.CANCEL_REQUESTED || state == State.CANCELLED;
      }

      public boolean hasFailed() {
         return state == State.FAILED;
      }

      /** Reads the file; a missing one throws FileNotFoundException, an unreadable one IOException. */
      public void load(Context context, String filename) throws IOException {
         // Sets the shared appContext, so a later PlaylistExpander can open asset playlists.
         appContext = context.getApplicationContext();
         state = State.LOADING;
         try {
            JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
            // Both keys are read up front so a file missing savedMilliSecs, the playlist or its
            // tracks array fails here as unreadable instead of later in createPlaylist.
            savedMilliSecs = json.getLong("savedMilliSecs");
            json.getJSONObject("playlist").getJSONArray("tracks");
            // loaded is set only on success; a failed load leaves any earlier loaded JSON in
            // place.
            loaded = json;
         } catch (JSONException e) {
            state = State.FAILED;
            throw new IOException("Unreadable playlist " + filename, e);
         } catch (IOException e) {
            state = State.FAILED;
            throw e;
         }
         finish(State.LOADED);
      }

      private void finish(State done) {
         // E.g. a load during which CANCEL_REQUESTED was set ends CANCELLED, though the file was
         // read and loaded is set.
         synchronized (this) {
            state = state == State.CANCEL_REQUESTED ? State.CANCELLED : done;
         }
      }

      public void save(Context context, String filename) throws IOException {
         state = State.SAVING;
         try {
            // A loader built without a playlist ends FAILED with an IOException and writes
            // nothing.
            if (playlist == null) {
               throw new IOException("No playlist to save");
            }
            JSONObject json = new JSONObject();
            json.put("savedMilliSecs", System.currentTimeMillis());
            json.put("playlist", toJson(playlist));
            // Written beside the old file and renamed over it, so a cut-off save leaves the old one.
            File target = context.getFileStreamPath(filename);
            File temp = new File(target.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
               out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(target)) {
               throw new IOException("Unable to write " + target);
            }
         } catch (JSONException | IOException e) {
            state = State.FAILED;
            // JSONException is wrapped so callers only handle IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
         }
         finish(State.SAVED);
      }

      private static JSONObject toJson(Playlist playlist) throws JSONException {
         JSONObject json = new JSONObject();
         json.put("id", playlist.id);
         json.put("name", playlist.name);
         json.put("title", playlist.title);
         json.put("author", playlist.author);
         json.put("description", playlist.description);
         json.put("flags", playlist.flags);
         json.put("audioFolder", playlist.audioFolder);
         json.put("defaultTrackType", playlist.defaultTrackType);
         json.put("fileExtension", playlist.fileExtension);
         json.put("defaultDescription", playlist.defaultDescription);
         // In org.json a null value removes the key, so null fields are simply absent from the
         // file.
         json.put("origin", playlist.origin == null ? null : playlist.origin.name());
         json.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
         json.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
         // currentIndex is saved too and comes back through setCurrentIndex, which turns an
         // out-of-range value into -1.
         json.put("currentIndex", playlist.currentIndex);
         JSONArray tracks = new JSONArray();
         for (AudioItem item : playlist.tracks) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("type", item.type.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
         }
         json.put("tracks", tracks);
         return json;
      }

      /** The playlist the last load read, or null when nothing was loaded. */
      public Playlist createPlaylist(Context context) {
         if (loaded == null) {
            return null;
         }
         JSONObject json = loaded.optJSONObject("playlist");
         JSONArray array = json.optJSONArray("tracks");
         List<AudioItem> tracks = new ArrayList<>();
         // A missing tracks array gives an empty playlist.
         for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            // The uri uses optString directly, so a missing uri becomes an empty string, while the
            // other text fields go through the null-aware helper below.
            AudioItem item = new AudioItem(track.optString("uri"), optString(track, "title"),
               optString(track, "description"), TrackType.fromName(track.optString("type"), TrackType.FILE));
            item.artist = optString(track, "artist");
            item.album = optString(track, "album");
            item.year = optString(track, "year");
            tracks.add(item);
         }
         Playlist playlist = new Playlist(tracks);
         playlist.id = optString(json, "id");
         playlist.name = optString(json, "name");
         playlist.title = optString(json, "title");
         playlist.author = optString(json, "author");
         playlist.description = optString(json, "description");
         playlist.flags = json.optInt("flags");
         playlist.audioFolder = optString(json, "audioFolder");
         playlist.defaultTrackType = optString(json, "defaultTrackType");
         playlist.fileExtension = optString(json, "fileExtension");
         playlist.defaultDescription = optString(json, "defaultDescription");
         // A missing origin, shuffle or repeat key, which is how toJson writes null, gives
         // AUTOMATIC, SEQUENTIAL and OFF.
         playlist.origin = json.isNull("origin") ? PlaylistOrigin.AUTOMATIC : PlaylistOrigin.valueOf(json.optString("origin"));
         playlist.shuffleMode = json.isNull("shuffleMode") ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(json.optString("shuffleMode"));
         playlist.repeatMode = json.isNull("repeatMode") ? RepeatMode.OFF : RepeatMode.valueOf(json.optString("repeatMode"));
         playlist.setCurrentIndex(json.optInt("currentIndex", -1));
         return playlist;
      }

      private static String optString(JSONObject json, String key) {
         // Returns null for a missing or JSON-null key, where optString would give a string, so
         // null fields stay null across a save and load.
         return json.isNull(key) ? null : json.optString(key);
      }
   }
}
