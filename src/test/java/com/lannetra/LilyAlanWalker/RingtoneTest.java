/*
 * Sets a track as ringtone, notification or alarm sound from the screens' context menus and checks
 * the result. Each test goes through storage and write-settings permission flows, storage states
 * and failed copies. MediaStoreProvider takes the place of the media store under its authority and
 * records every inserted row. assertDefaultIsCopy follows the system default sound's URI back to
 * that row and to the copied file, and compares the file's bytes with the asset. setUp starts each
 * test with storage mounted and granted, and a receiver that records the service's RINGTONE_SET
 * and ERROR broadcasts in answers. Tests then take some of those grants away.
 */
package com.lannetra.LilyAlanWalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
   private static final String SERVICE = "com.sampledev.LilyAlanWalker.SetRingtoneService.";
   private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

   /** The device's media store, as far as the host needs one: it keeps the rows it is given. */
   public static class MediaStoreProvider extends ContentProvider {
      /**
       * Inserted rows in insertion order. A row's id is its position plus one.
       */
      final List<ContentValues> rows = new ArrayList<>();

      @Override public boolean onCreate() { return true; }
      @Override public Uri insert(Uri uri, ContentValues values) {
         rows.add(values);
         // The row count becomes the new id: the first insert gives uri/1 and the second gives
         // uri/2.
         return ContentUris.withAppendedId(uri, rows.size());
      }
      @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
      @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
      @Override public String getType(Uri uri) { return null; }
      @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
   }

   private final AppHost host = new AppHost();
   private final List<String> answers = new ArrayList<>();
   private MediaStoreProvider media;

   @Before
   public void setUp() {
      // Each test starts with storage mounted and the storage permission granted. Tests revoke
      // them where needed.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(host.app).grantPermissions(STORAGE);
      // Lets the wav copy get the "audio/x-wav" MIME type that assertDefaultIsCopy expects in its
      // row.
      shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
      // Registered under the MediaStore authority, so the app's inserts into the media store land
      // in media.rows.
      media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
      IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
      filter.addAction(SERVICE + "ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // Keeps only the part after the service prefix, such as "RINGTONE_SET" or "ERROR".
            answers.add(intent.getAction().substring(SERVICE.length()));
         }
      }, filter);
   }

   /** The context-menu item the screen builds for a row: the row index is the item id. */
   private static MenuItem menuItem(int group, int row) {
      // The group picks the sound type, as the tests show: 1 is ringtone, 2 is notification and 3
      // is alarm. The id is the list row.
      RoboMenuItem item = new RoboMenuItem(row);
      item.setGroupId(group);
      return item;
   }

   private void allowWriteSettings(boolean allowed) {
      // MODE_ERRORED stands for a refused write-settings grant, MODE_ALLOWED for a given one.
      shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
         Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
   }

   private static void press(int button) {
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
      // Runs the main-thread work the click posted, so what the button starts can be checked at
      // once.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** The default sound of this type is the MediaStore row of the track's copy in that folder. */
   private void assertDefaultIsCopy(int type, String flag, String folder, String asset, String title) throws Exception {
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
      // Removing the trailing "/id" must leave the external audio URI itself, so the default
      // points at a row in the media store.
      assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(uri.toString().replaceFirst("/\\d+$", "")));
      // Ids start at 1 and list positions at 0, so id 2 reads rows.get(1).
      ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
      // The copy goes to the public folder for its type and keeps the asset's file name. For
      // example, tone_e5.wav goes to the Ringtones folder.
      File copy = new File(Environment.getExternalStoragePublicDirectory(folder), new File(asset).getName());
      assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
      assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
      assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
      // The row is marked with the column for its own type, such as IS_RINGTONE or IS_ALARM.
      assertTrue(row.getAsBoolean(flag));
      try (InputStream in = host.app.getAssets().open(asset)) {
         assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
      }
      // Exactly one RINGTONE_SET and no ERROR, so a success is not followed by a second answer.
      assertEquals(List.of("RINGTONE_SET"), answers);
   }

   @Test
   public void ringtoneFromTheMenuIsTheCopiedTrack() throws Exception {
      Audio509898 screen = host.open(Audio509898.class).get();
      screen.onContextItemSelected(menuItem(1, 1));
      host.run();
      assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
         Environment.DIRECTORY_RINGTONES, "Audio509898/playlist_950653_799988_509898/tone_e5.wav", "Evening Tone");
   }

   @Test
   public void alarmAfterTheWriteSettingsScreenAndTheStorageGrant() throws Exception {
      // Both grants are missing, so the alarm has to go through the write-settings screen and then
      // the storage request.
      allowWriteSettings(false);
      shadowOf(host.app).denyPermissions(STORAGE);
      Audio509909 screen = host.open(Audio509909.class).get();
      screen.onContextItemSelected(menuItem(3, 0));
      press(DialogInterface.BUTTON_POSITIVE);
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

      allowWriteSettings(true);
      // Returning with the grant makes the screen ask for storage, using the sound type's group
      // (3) as the request code.
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      assertEquals(3, request.requestCode);
      shadowOf(host.app).grantPermissions(STORAGE);
      // Only the granted result starts the copy. The host run lets the service finish and
      // broadcast.
      screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
      host.run();
      assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
         Environment.DIRECTORY_ALARMS, "Audio509909/playlist_950653_799988_509909/tone_b4.wav", "Rising Tone");
   }

   @Test
   public void refusedGrantsDropTheAction() {
      // With a rationale required, the screen shows its own dialog before the system request.
      shadowOf(host.app).denyPermissions(STORAGE);
      shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
      Audio509898 screen = host.open(Audio509898.class).get();
      // Storage: the rationale, then the system's request, refused.
      screen.onContextItemSelected(menuItem(2, 0));
      press(DialogInterface.BUTTON_POSITIVE);
      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      // The request code is the notification group, 2.
      assertEquals(2, request.requestCode);
      screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });

      // Write settings: back from the system screen without the grant.
      allowWriteSettings(false);
      screen.onContextItemSelected(menuItem(1, 0));
      press(DialogInterface.BUTTON_POSITIVE);
      shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
      // The same request object means that coming back without the write grant asked for nothing
      // more.
      assertEquals(request, shadowOf(screen).getLastRequestedPermission());
      host.run();
      // Neither refused action set a default, and the service never answered.
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
      assertEquals(List.of(), answers);
   }

   @Test
   public void refusalToasts() throws Exception {
      // With no storage there is a toast at once, and no dialog or request comes first.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      ActivityController<Audio509909> first = host.open(Audio509909.class);
      first.get().onContextItemSelected(menuItem(2, 0));
      assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());

      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Row 7 is past the end of the three-track list.
      first.get().onContextItemSelected(menuItem(3, 7));
      assertEquals(host.app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

      // A device without a phone refuses a ringtone but, as the later steps show, not an alarm.
      shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      first.get().onContextItemSelected(menuItem(1, 0));
      assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());

      // The saved playlist is what the next start shows: its first track made a live stream.
      first.pause().stop().destroy();
      host.run();
      File saved = host.app.getFileStreamPath("Audio509909_playlist.json");
      // replaceFirst changes only the first track's type.
      Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replaceFirst("\"FILE\"", "\"STREAM\""));
      host.open(Audio509909.class).get().onContextItemSelected(menuItem(3, 0));
      assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
      // None of the refused actions reached the service, so nothing is broadcast even after the
      // host runs.
      host.run();
      assertEquals(List.of(), answers);
   }

   @Test
   public void aFailedCopyAnswersError() throws Exception {
      // A folder where the copy should go: the copy can't be written.
      new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_c5.wav").mkdirs();
      // Row 0 of Audio509898 needs its copy at tone_c5.wav in the Ringtones folder, which is now a
      // directory.
      host.open(Audio509898.class).get().onContextItemSelected(menuItem(1, 0));
      host.run();
      assertEquals(List.of("ERROR"), answers);
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
   }
}
