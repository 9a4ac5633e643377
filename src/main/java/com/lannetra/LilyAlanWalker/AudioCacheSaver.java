/*
 * Saves a registered map on the IntentService's worker thread and answers with a local broadcast
 * whose action ends in the outcome. A map missing from AudioCacheService cancels the save instead
 * of writing an empty file. onStartCommand puts the service in the foreground before the request
 * is queued. The static write and notification are shared with AudioCacheUpdater, and write's
 * class lock keeps the two from writing at once.
 */
package com.lannetra.LilyAlanWalker;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME into that file of the app's files
 * directory, beside it first and then over it. The cache service starts it as a foreground
 * service, so it shows a notification on the "audio_cache" channel. Answers SAVED, CANCELLED when
 * no map is registered under the name, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
   static final String PREFIX = "com.sampledev.LilyAlanWalker.";
   static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on each start, before the request is queued, so the notification is up before any
      // work begins; the fixed id makes repeated calls update one notification.
      startForeground(R.id.audio_cache_notification, notification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final AudioCacheMap map = AudioCacheService.findMap(filename);
      String result = "CANCELLED";
      if (map != null) {
         try {
            write(this, filename, map);
            result = "SAVED";
         } catch (IOException e) {
            result = "ERROR";
         }
      }
      final Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
      answer.addCategory(Intent.CATEGORY_DEFAULT);
      answer.putExtra(EXTRA_FILENAME, filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
   }

   /** The foreground notification of the cache's file services. */
   static Notification notification(Context context) {
      return new NotificationCompat.Builder(context, "audio_cache")
         .setContentTitle(context.getString(R.string.audio_cache_saving))
         .setCategory(Notification.CATEGORY_SERVICE)
         .setSmallIcon(android.R.drawable.stat_notify_sync)
         .setOngoing(true)
         .setShowWhen(false)
         .build();
   }

   /** One writer at a time, so the saver and AudioCacheUpdater do not write the same file at once. */
   static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
      // getFileStreamPath resolves the name in the app's files directory, the same place
      // openFileInput reads from.
      final File target = context.getFileStreamPath(filename);
      final File temp = new File(target.getPath() + ".tmp");
      // The map goes to "<name>.tmp" first, so an exception while writing leaves the previous file
      // untouched.
      try (OutputStream out = new FileOutputStream(temp)) {
         map.write(out);
      }
      // renameTo reports failure by returning false, not by throwing, so the failure becomes an
      // IOException here; the .tmp file then stays behind.
      if (!temp.renameTo(target)) {
         throw new IOException(context.getString(R.string.unable_to_write_file, target.getPath()));
      }
   }
}
