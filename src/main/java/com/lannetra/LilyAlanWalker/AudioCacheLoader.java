/*
 * Handles one load request at a time on the IntentService's worker thread. It opens the named
 * file, parses it with AudioCacheMap.read and registers the result, then sends a local broadcast
 * whose action ends in the outcome. The request's MERGE_AND_DELETE flag is passed through
 * unchanged.
 */
package com.lannetra.LilyAlanWalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's files directory into a new AudioCacheMap and
 * registers that map with AudioCacheService under the file's name. Answers LOADED, FILE_NOT_FOUND
 * or ERROR (an unreadable file), each with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
   private static final String EXTRA_MERGE_AND_DELETE = AudioCacheSaver.PREFIX + "extra.MERGE_AND_DELETE";

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
      String result;
      // try-with-resources closes the stream on every path. registerMap only runs after a full
      // read, so a failed read registers nothing.
      try (InputStream in = openFileInput(filename)) {
         AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
         result = "LOADED";
      } catch (FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      } catch (IOException e) {
         result = "ERROR";
      }
      // E.g. a missing file gives the action
      // "com.sampledev.LilyAlanWalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
      final Intent answer = new Intent(AudioCacheSaver.PREFIX + "AudioCacheLoader.broadcast." + result);
      answer.addCategory(Intent.CATEGORY_DEFAULT);
      answer.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
      // When the request lacks the flag, it goes out as false.
      answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
   }
}
