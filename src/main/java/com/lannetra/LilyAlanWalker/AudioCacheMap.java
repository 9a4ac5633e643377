/*
 * Keeps one mutable CacheItem per uri in a ConcurrentHashMap. The setters make a record on first
 * use through record, change one field, and report through changed only when the value really
 * changed; setPath changes the file name without a report. getPath and makePath turn names into
 * paths under getDirectory. write and read turn the whole map into one JSON object and back, for
 * AudioCacheSaver and AudioCacheLoader.
 */
package com.lannetra.LilyAlanWalker;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map of remote track uris to their cache records. Cached files live in the "audio" folder of
 * the app's cache directory; a record keeps only its file's name. Every change of a record is
 * reported to statusListener with the record's state. The map is written as one JSON object keyed
 * by uri.
 */
public class AudioCacheMap {
   public interface DeleteListener {
      void onDelete(String fromuri, String path, boolean success);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   public DeleteListener deleteListener;
   public AudioCacheApi.StatusListener statusListener;
   private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

   public AudioCacheMap(DeleteListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   /**
    * A null uri answers false instead of reaching ConcurrentHashMap, which accepts no null keys.
    */
   public boolean hasEntry(String uri) { return uri != null && items.containsKey(uri); }

   /** The record of uri, or an empty one when there is none. */
   public CacheItem getItem(String uri) {
      CacheItem item = find(uri);
      // The empty record is not put in the map, so reading an unknown uri does not grow it.
      return item != null ? item : CacheItem.empty();
   }

   public CacheItem.CacheState getState(String uri) {
      return getItem(uri).state;
   }

   public void setState(String uri, CacheItem.CacheState state) {
      CacheItem item = record(uri);
      // An equal value reports nothing, so repeated progress updates with the same number send no
      // status change.
      if (item.state != state) {
         item.state = state;
         changed(uri, item);
      }
   }

   public void setPinned(String uri, boolean pinned) {
      CacheItem item = record(uri);
      if (item.pinned != pinned) {
         item.pinned = pinned;
         changed(uri, item);
      }
   }

   public void setProgress(String uri, int progress) {
      CacheItem item = record(uri);
      if (item.progress != progress) {
         item.progress = progress;
         changed(uri, item);
      }
   }

   /** True when the record of uri names a file; the file itself may be gone. */
   public boolean hasFile(String uri) {
      CacheItem item = find(uri);
      return item != null && item.fileName != null && item.fileName.length() > 0;
   }

   /**
    * The path of the file the record of uri names. A name that is no uri of the map is taken as a
    * file name in the cache directory (as CacheItem.fileName holds it). "" for an empty name and
    * for a uri without a record.
    */
   public String getPath(String uri) {
      CacheItem item = find(uri);
      String name = item != null ? item.fileName : uri;
      if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
         return "";
      }
      return new File(getDirectory(), name).getPath();
   }

   public void setPath(String uri, String path) {
      // Only the last name is kept: "/data/x/cache/audio/5c1e0a7_song.mp3" stores
      // "5c1e0a7_song.mp3", which getPath joins to the directory again.
      record(uri).fileName = new File(path).getName();
   }

   /** A path in the cache directory for uri: its hash and its last path segment, e.g. "5c1e0a7_song.mp3". */
   public String makePath(String uri) {
      String segment = Uri.parse(uri).getLastPathSegment();
      // String.hashCode may be negative; toHexString then gives all eight hex digits of its two's
      // complement, so the prefix never carries a sign.
      String name = Integer.toHexString(uri.hashCode());
      if (segment != null && segment.length() > 0) {
         // getLastPathSegment gives the decoded segment. Every character but letters, digits, dot,
         // underscore and hyphen then becomes "_", e.g. "my song (1).mp3" gives "my_song__1_.mp3".
         name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
      }
      return new File(getDirectory(), name).getPath();
   }

   /** The "audio" folder of the app's cache directory, or "" without an application. */
   public String getDirectory() {
      Context app = NetworkState.application();
      // Worked out on each call from the application NetworkState holds; nothing is remembered
      // between calls.
      return app != null ? new File(app.getCacheDir(), "audio").getPath() : "";
   }

   /** Takes over every record of other; its records replace those of the same uri here. */
   public void merge(AudioCacheMap other) {
      // A map merged into itself is skipped. The records are taken over as the same objects, so
      // later changes through either map show in both.
      if (other != null && other != this) {
         items.putAll(other.items);
      }
   }

   public void write(OutputStream out) throws IOException {
      try {
         JSONObject json = new JSONObject();
         // Iterating the ConcurrentHashMap does not throw when records change meanwhile, and it
         // visits each entry at most once.
         for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // org.json drops a key whose value is null, so a record with no file name is written
            // without "fileName" and reads back with "".
            json.put(entry.getKey(), new JSONObject()
               .put("fileName", item.fileName)
               .put("pinned", item.pinned)
               .put("state", item.state.name())
               .put("progress", item.progress));
         }
         out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      } catch (JSONException e) {
         throw new IOException(e);
      }
   }

   /** Reads what write wrote; an unreadable text throws IOException. */
   public static AudioCacheMap read(InputStream in) throws IOException {
      String text = Playlist.readText(in);
      AudioCacheMap map = new AudioCacheMap(null);
      try {
         JSONObject json = new JSONObject(text);
         for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            // A value that is not a JSON object throws JSONException, so one bad record rejects
            // the whole text.
            JSONObject record = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.fileName = record.optString("fileName");
            item.pinned = record.optBoolean("pinned");
            // A missing state reads as NONE. An unknown name makes valueOf throw
            // IllegalArgumentException, which becomes the IOException below.
            item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
            item.progress = record.optInt("progress");
            map.items.put(uri, item);
         }
      } catch (JSONException | IllegalArgumentException e) {
         throw new IOException("Unreadable audio cache", e);
      }
      return map;
   }

   private CacheItem find(String uri) {
      return uri != null ? items.get(uri) : null;
   }

   /** The record of uri, made when there is none. */
   private CacheItem record(String uri) {
      // Looking up first avoids making a CacheItem for a uri that already has one.
      CacheItem item = items.get(uri);
      if (item == null) {
         CacheItem made = new CacheItem();
         // putIfAbsent settles a race between two threads making the same record: the one that
         // loses drops its item and uses the winner's, so both change one record.
         item = items.putIfAbsent(uri, made);
         if (item == null) {
            item = made;
         }
      }
      return item;
   }

   private void changed(String uri, CacheItem item) {
      // The field is read once, so a listener cleared by another thread between the check and the
      // call cannot cause a NullPointerException.
      AudioCacheApi.StatusListener listener = statusListener;
      if (listener != null) {
         listener.onStatusChanged(uri, item.state);
      }
   }
}
