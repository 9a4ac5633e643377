/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and a RingtoneManager type from the intent. setSound then picks the public
 * folder and MediaStore flag, copies the bytes from open, inserts the row and makes it the default
 * for that type. Any IOException or RuntimeException along the way sends an ERROR local broadcast
 * in place of RINGTONE_SET, and both carry the requested type.
 */
package com.lannetra.LilyAlanWalker;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies the bundled asset (or
 * local file) into the matching public folder of external storage, adds it to MediaStore as that
 * kind of sound and sets it as the default. Answers with RINGTONE_SET, or ERROR and a MESSAGE.
 */
public class SetRingtoneService extends IntentService {
   static final String PREFIX = "com.sampledev.LilyAlanWalker.SetRingtoneService.";
   public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
   public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
   public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
   public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
   public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
   public static final String ACTION_ERROR = PREFIX + "ERROR";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      // A missing type becomes -1, which setSound rejects, so the request ends in ERROR.
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
      try {
         setSound(item, folder, type);
         Intent done = new Intent(ACTION_RINGTONE_SET);
         done.addCategory(Intent.CATEGORY_DEFAULT);
         done.putExtra(EXTRA_RINGTONE_TYPE, type);
         LocalBroadcastManager.getInstance(this).sendBroadcast(done);
      } catch (IOException | RuntimeException e) {
         Intent error = new Intent(ACTION_ERROR);
         error.addCategory(Intent.CATEGORY_DEFAULT);
         error.putExtra(EXTRA_RINGTONE_TYPE, type);
         // String.valueOf turns an exception with no message into the text "null", so this extra
         // is always present.
         error.putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
         LocalBroadcastManager.getInstance(this).sendBroadcast(error);
      }
   }

   /** Copies, registers and sets the track. */
   private void setSound(AudioItem item, String folder, int type) throws IOException {
      String directory;
      String flag;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            break;
         case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      // Only the last path segment names the copy, so a uri of songs/a.mp3 becomes a.mp3 in the
      // chosen folder, and an existing file of that name there is overwritten.
      String name = new File(item.uri).getName();
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // mkdirs runs only when the folder is missing, and a failure to create it stops the request
      // before any copy.
      if (!dir.isDirectory() && !dir.mkdirs()) {
         throw new IOException("Can't create " + dir);
      }
      File target = new File(dir, name);
      try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
         byte[] buffer = new byte[8192];
         int n;
         // read returns -1 at end of stream; try-with-resources closes both streams even when a
         // read or write fails.
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
      }

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
      values.put(MediaStore.MediaColumns.MIME_TYPE,
         MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US)));
      // All four kind flags are cleared before the chosen one is set, so the sound is listed under
      // a single kind.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      values.put(flag, true);
      ContentResolver resolver = getContentResolver();
      Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      Uri uri = resolver.insert(collection, values);
      // insert returns null when the provider does not add the row; this is reported as an
      // IOException and leaves the copied file in place.
      if (uri == null) {
         throw new IOException("MediaStore did not take " + target);
      }
      // The same type constant that chose the folder and flag selects which default is replaced.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
   }

   /** The track's bytes: an asset under the playlist's folder, or a file on the device. */
   private InputStream open(AudioItem item, String folder) throws IOException {
      if (item.isAsset()) {
         return getAssets().open(Playlist.assetPath(folder, item.uri));
      }
      if (item.uri.startsWith("/")) {
         return new FileInputStream(item.uri);
      }
      if (item.uri.startsWith("file://")) {
         return new FileInputStream(Uri.parse(item.uri).getPath());
      }
      // Any other form of uri ends the request with ERROR.
      throw new IOException("Not a bundled or local track: " + item.uri);
   }
}
