/*
 * Handles each request on the worker thread. The downloaded file must still exist. The map is then
 * found, read or made, and registered, and the key's record is set. Finally the whole map is
 * written through AudioCacheSaver.write, under the same lock as the saver. Any IOException while
 * reading or writing answers ERROR.
 */
package com.lannetra.LilyAlanWalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download that finished under another cache file than the current one (SET_DOWNLOADED):
 * the map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one) gets KEY
 * pinned and DOWNLOADED with its file at PATH, and is written to that file. Runs in the foreground
 * like AudioCacheSaver. Answers SAVED, CANCELLED when the file at PATH is gone, or ERROR, each
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
   private static final String PREFIX = AudioCacheSaver.PREFIX;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
      final String key = intent.getStringExtra(PREFIX + "extra.KEY");
      final String path = intent.getStringExtra(PREFIX + "extra.PATH");
      String result = "CANCELLED";
      // A file removed before this request runs cancels it without touching the map.
      if (new File(path).exists()) {
         try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
               try (InputStream in = openFileInput(filename)) {
                  map = AudioCacheMap.read(in);
               } catch (FileNotFoundException e) {
                  map = new AudioCacheMap(null);
               }
               // The map is registered before it is changed, so the records set below go to the
               // map that the rest of the app looks up by this name.
               AudioCacheService.registerMap(filename, map);
            }
            // setPath stores only the file name. setPinned and setState each report to the map's
            // statusListener when they change a value, and DOWNLOADED is set last, so the last
            // report carries it.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
         } catch (IOException e) {
            result = "ERROR";
         }
      }
      final Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
      answer.addCategory(Intent.CATEGORY_DEFAULT);
      // Every extra of the request is copied, so the receiver gets KEY, PATH and the autoplay
      // extras back unchanged.
      answer.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
   }
}
