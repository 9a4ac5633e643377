/*
 * Download intents run one at a time on the service's worker thread, while onStartCommand records
 * each CANCEL in cancelTimes on the main thread before it is queued. The copy loop polls
 * isCancelled between buffers, and every outcome leaves through broadcast, which copies the
 * request's extras onto a local broadcast.
 */
package com.lannetra.LilyAlanWalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one remote file per intent, one after the other, into TO_PATH. It asks with the
 * ACCEPT_HEADER, refuses a reply whose type is in UNACCEPTABLE_MIME_TYPES or whose status is not
 * 200, and writes beside the target until the whole file is there. Every broadcast carries the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), DOWNLOADED, CANCELLED,
 * or ERROR with ERROR_MESSAGE. A CANCEL for a uri stops its downloads requested before the cancel,
 * running or still queued.
 */
public class FileDownloader extends IntentService {
   private static final String PREFIX = "com.sampledev.LilyAlanWalker.";
   static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
   private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
   private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
   private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
   /**
    * With full 8192-byte reads, a 200000-byte file reports at 65536, 131072 and 196608, and then
    * at 200000 because that matches the total.
    */
   private static final int PROGRESS_STEP = 64 * 1024;

   /** The time of the last cancel of each uri, in epoch milliseconds. */
   private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

   public FileDownloader() {
      super("FileDownloader");
   }

   /** A cancel is noted here, on the main thread, so a running download sees it at once. */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
         // A cancel without TIMESTAMP is dated at its arrival, so it covers every request stamped
         // earlier.
         cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A CANCEL was already recorded in onStartCommand and only needs skipping once it reaches
      // the queue.
      if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
         return;
      }
      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      final String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
      if (fromUri == null || toPath == null) {
         return;
      }
      final File target = new File(toPath);
      // Without OVERWRITE an existing target is reported as DOWNLOADED and nothing is fetched.
      if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
         broadcast("DOWNLOADED", intent);
         return;
      }
      // Bytes go to a .part file, and the target only appears by rename once the stream has ended
      // without a cancel.
      final File part = new File(toPath + ".part");
      HttpURLConnection connection = null;
      try {
         if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
         }
         broadcast("DOWNLOADING", intent);
         connection = (HttpURLConnection) new URL(fromUri).openConnection();
         final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
         if (accept != null) {
            connection.setRequestProperty("Accept", accept);
         }
         final int code = connection.getResponseCode();
         if (code != HttpURLConnection.HTTP_OK) {
            error(intent, getString(R.string.download_error_http, code));
            return;
         }
         final String type = connection.getContentType();
         // Only the lowercased type before any parameters is compared, so "Text/HTML;
         // charset=utf-8" becomes "text/html" and refused entries must be lowercase to match; a
         // missing Content-Type gives an empty string.
         final String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
         final ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
         if (refused != null && refused.contains(mimeType)) {
            error(intent, getString(R.string.download_error_mime_type, mimeType));
            return;
         }
         // total is -1 when the length is unknown; then done never equals it and only the 64 KiB
         // steps report.
         final long total = connection.getContentLengthLong();
         long done = 0;
         long reported = 0;
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
               if (isCancelled(intent)) {
                  break;
               }
               out.write(buffer, 0, n);
               done += n;
               if (done - reported >= PROGRESS_STEP || done == total) {
                  reported = done;
                  broadcast("PROGRESS", new Intent(intent)
                     .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                     .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
               }
            }
         }
         // Checked again because a cancel during the loop only breaks it; a cancelled download
         // deletes its .part file instead of renaming it.
         if (isCancelled(intent)) {
            part.delete();
            broadcast("CANCELLED", intent);
         } else if (part.renameTo(target)) {
            broadcast("DOWNLOADED", intent);
         } else {
            // A failed rename takes the same cleanup and ERROR path as a network failure.
            throw new IOException(getString(R.string.unable_to_write_file, toPath));
         }
      } catch (IOException e) {
         part.delete();
         error(intent, getString(R.string.download_error, e.getMessage() != null ? e.getMessage() : e.toString()));
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   private boolean isCancelled(Intent intent) {
      final Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
      // A request stamped 1000 is stopped by a cancel dated 1000 or later but not by one at 900; a
      // request without a timestamp counts as 0, so any recorded cancel of its uri stops it.
      return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
   }

   private void error(Intent request, String message) {
      broadcast("ERROR", new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
   }

   private void broadcast(String what, Intent request) {
      // The action is BROADCAST plus the outcome, such as "DOWNLOADED", and carries every extra of
      // the request, including PROGRESS or ERROR extras added to a copy.
      final Intent intent = new Intent(BROADCAST + what);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtras(request);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
