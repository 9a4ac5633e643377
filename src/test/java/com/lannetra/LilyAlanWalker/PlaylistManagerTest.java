/*
 * Drives both playlist managers, Audio509898_PlaylistManager and Audio509909_PlaylistManager,
 * through the same SAVE, LOAD, EXPAND and CANCEL intents, then checks the broadcasts each sends,
 * its status and its current playlist. Most tests loop over MANAGERS. For each manager, listen
 * registers a receiver that writes every broadcast into heard, and send starts an intent, runs the
 * host and joins what was heard. GatedApp can hold a manager's worker thread in the middle of an
 * expansion, so cancelling and rotating the screen can be checked while work is still running.
 * GatedApp.arm must be called before that work starts. The last two tests go through the
 * Audio509909 screen rather than raw intents.
 */
package com.lannetra.LilyAlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlaylistManagerTest.GatedApp.class)
public class PlaylistManagerTest {
   /** The app, with a gate that can hold a manager's worker as it opens a playlist asset. */
   public static class GatedApp extends Application {
      /**
       * Both latches stay null until arm is called, so until then the gate lets every thread
       * through. They are volatile because the test thread sets them and the service's worker
       * thread reads them.
       */
      static volatile CountDownLatch entered, release;

      /**
       * Needs fresh latches on each use. Once release has been counted down, later calls pass
       * straight through, and entered is already at zero.
       */
      static void arm() {
         entered = new CountDownLatch(1);
         release = new CountDownLatch(1);
      }

      @Override
      public AssetManager getAssets() {
         // IntentService names its worker thread "IntentService[" plus the service name. This
         // check therefore holds only the managers' background threads, never the main thread or
         // the test thread.
         if (release != null && Thread.currentThread().getName().startsWith("IntentService[Audio509")) {
            // Tells the waiting test that the worker has reached the asset read.
            entered.countDown();
            try {
               // The boolean result is ignored, so after ten seconds the worker goes on even if
               // the test never releases it.
               release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
               throw new IllegalStateException(e);
            }
         }
         return super.getAssets();
      }
   }

   /**
    * Prefix of every extra key, shared by both managers: FILENAME, STATUS, the array resource ids
    * and SAVE_AFTER_EXPANDING.
    */
   private static final String X = "com.sampledev.LilyAlanWalker.PlaylistManager.extra.";
   /**
    * Audio folder given to the skeleton playlist. A load must bring it back unchanged.
    */
   private static final String FOLDER = "Audio509909/playlist_950653_799988_509909";
   /**
    * Every looping test runs the same steps once per manager, in this order.
    */
   private static final List<Class<? extends Service>> MANAGERS = List.of(Audio509898_PlaylistManager.class, Audio509909_PlaylistManager.class);
   private final AppHost host = new AppHost();
   /**
    * Broadcasts in the order they arrived, as "ACTION STATUS" strings. send clears it before each
    * intent.
    */
   private final List<String> heard = new ArrayList<>();

   private static boolean is98(Class<?> m) {
      return m == Audio509898_PlaylistManager.class;
   }

   private static String prefix(Class<?> m) {
      // Each manager has its own action prefix. Commands are sent as prefix + "action." + name and
      // answers arrive as prefix + "broadcast." + name.
      return is98(m) ? Audio509898_PlaylistManager.getActionPrefix() : Audio509909_PlaylistManager.getActionPrefix();
   }

   private static String text(Object view) {
      return ((TextView) view).getText().toString();
   }

   /** Hears the manager's broadcasts as "ACTION STATUS". */
   private void listen(Class<?> m) {
      IntentFilter filter = new IntentFilter();
      // A filter matches an intent only when it lists every category the intent carries. Adding
      // DEFAULT lets this receiver hear broadcasts that carry that category as well as those that
      // carry none.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
         filter.addAction(prefix(m) + "broadcast." + name);
      }
      LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS");
            // The greedy pattern drops everything up to the last dot, so prefix +
            // "broadcast.ERROR" with STATUS ERROR_SAVING is recorded as "ERROR ERROR_SAVING". A
            // broadcast without a status is recorded as the bare action name.
            heard.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
         }
      }, filter);
   }

   private Intent intent(Class<?> m, String action, String filename) {
      // An explicit intent for manager m, so it reaches m even though both managers handle
      // similarly named actions.
      return new Intent(prefix(m) + "action." + action, null, host.app, m).putExtra(X + "FILENAME", filename);
   }

   /** An EXPAND of Audio509909's arrays: mix.m3u from the assets, then a tone. */
   private Intent expand(Class<?> m) {
      // Saves to e.json. SAVE_AFTER_EXPANDING makes a successful run answer "PLAYLIST_EXPANDED,
      // PLAYLIST_SAVED" instead of the first broadcast alone.
      return intent(m, "EXPAND", "e.json").putExtra(X + "FILES_RES_ID", R.array.Audio509909_track_files)
         .putExtra(X + "TITLES_RES_ID", R.array.Audio509909_track_titles).putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio509909_track_descriptions)
         .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio509909_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
   }

   /** Starts the intent, runs the app, and answers what was heard. */
   private String send(Intent intent) {
      heard.clear();
      host.app.startService(intent);
      // The condition is never met, so the host keeps running until its limit of 150 is used up.
      // That gives the worker and its broadcasts time to finish before heard is read.
      host.runUntil(() -> false, 150);
      return String.join(", ", heard);
   }

   /**
    * With set true, stores playlist as m's current playlist (null clears it) and then reads it
    * back. With set false, it only reads.
    */
   private static Playlist current(Class<?> m, Playlist playlist, boolean set) {
      if (set && is98(m)) {
         Audio509898_PlaylistManager.setCurrentPlaylist(playlist);
      } else if (set) {
         Audio509909_PlaylistManager.setCurrentPlaylist(playlist);
      }
      return is98(m) ? Audio509898_PlaylistManager.getCurrentPlaylist() : Audio509909_PlaylistManager.getCurrentPlaylist();
   }

   private PlaylistStatus status(Class<?> m) {
      // The two managers name their status getter differently: getStatus and readStatus.
      return is98(m) ? Audio509898_PlaylistManager.getStatus(host.app) : Audio509909_PlaylistManager.readStatus(host.app);
   }

   /** The playlist a screen hands over for expansion: no tracks yet. */
   private Playlist skeleton() {
      // Holds only metadata and no tracks. It stands in for what a screen hands over before an
      // EXPAND, and each manager copies some of these fields onto the expanded playlist.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
      expander.id = "owner";
      expander.audioFolder = FOLDER;
      expander.title = "T";
      expander.author = "A";
      expander.description = "D";
      expander.flags = 3;
      expander.defaultTrackType = "file";
      expander.fileExtension = "wav";
      expander.defaultDescription = "none";
      return expander.build();
   }

   private static List<String> tracks(Playlist p) {
      List<String> tracks = new ArrayList<>();
      for (int i = 0; i < p.size(); i++) {
         // One string per track, "title TYPE uri". For example, "Rising Tone FILE tone_b4.wav"
         // shows the wav extension and the FILE default type applied.
         tracks.add(p.getItem(i).title + " " + p.getItem(i).type + " " + p.getTrackUri(i));
      }
      return tracks;
   }

   @Test
   public void saveAndLoadAnswerByTheFileAndItsAge() throws Exception {
      File file = host.app.getFileStreamPath("p.json");
      for (Class<?> m : MANAGERS) {
         listen(m);
         current(m, null, true);
         // SAVE with no current playlist fails before any file is written.
         assertEquals("ERROR ERROR_SAVING", send(intent(m, "SAVE", "p.json")));
         current(m, skeleton(), true);
         // A current playlist but no filename also fails.
         assertEquals("ERROR ERROR_SAVING", send(intent(m, "SAVE", null)));
         assertEquals("PLAYLIST_SAVED", send(intent(m, "SAVE", "p.json")));
         String saved = Files.readString(file.toPath());
         // Keeps just the digits after "savedMilliSecs". For example, "savedMilliSecs":5000 gives
         // "5000", which is then swapped for a forged age.
         String savedAt = saved.replaceAll(".*\"savedMilliSecs\":(\\d+).*", "$1");

         current(m, null, true);
         assertEquals("PLAYLIST_LOADED", send(intent(m, "LOAD", "p.json")));
         // After a LOAD the status is FRESH, and the loaded playlist keeps the folder it was saved
         // with.
         assertEquals(PlaylistStatus.FRESH + " " + FOLDER, status(m) + " " + current(m, null, false).audioFolder);
         for (long ageHours : new long[] { 25, -1 }) {
            // 25 hours gives now minus 90,000,000 ms. -1 hours gives a time one hour in the
            // future. Both are answered STALE.
            Files.writeString(file.toPath(), saved.replace(savedAt, "" + (System.currentTimeMillis() - ageHours * 3600000)));
            assertEquals("PLAYLIST_NOT_LOADED STALE", send(intent(m, "LOAD", "p.json")));
         }
         // The file now holds a future timestamp from the loop. Loading it again must still
         // succeed when the intent comes from the manager's own createLoadIntent, whatever that
         // intent carries.
         assertEquals("PLAYLIST_LOADED", send(is98(m) ? Audio509898_PlaylistManager.createLoadIntent(host.app, "p.json")
            : Audio509909_PlaylistManager.createLoadIntent(host.app, "p.json")));
         assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(intent(m, "LOAD", "none.json")));
         // JSON cut off after its first field. Because the file exists, the answer is
         // ERROR_LOADING rather than NOT_FOUND.
         Files.writeString(file.toPath(), "{\"savedMilliSecs\": 1");
         assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(intent(m, "LOAD", "p.json")));
      }
   }

   @Test
   public void expandKeepsTheSkeletonAndSavesOrFailsWithoutOne() throws Exception {
      for (Class<?> m : MANAGERS) {
         listen(m);
         current(m, null, true);
         // Without a skeleton there is nothing to expand, so nothing is broadcast as expanded or
         // saved.
         assertEquals("ERROR ERROR_EXPANDING", send(expand(m)));
         current(m, skeleton(), true);
         // A PLAY waiting for this playlist plays from the expanded copy that the manager hands on.
         host.destroy(AudioService.class);
         // Asks for track 1 of a playlist with id "owner", which has no tracks yet. The assertion
         // after the expansion shows the request was held and then served from the expanded
         // playlist.
         host.service(AudioService.class).onStartCommand(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
            .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, "owner"), 0, 1);
         assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", send(expand(m)));
         assertEquals("Falling Tone", host.service(AudioService.class).getCurrentItem().title);
         Playlist p = current(m, null, false);
         // The three tracks keep the array order, and each type is FILE.
         assertEquals(List.of("Rising Tone FILE tone_b4.wav", "Falling Tone FILE tone_d5.wav", "Closing Tone FILE tone_a4.wav"), tracks(p));
         // Each manager hands its own set of the skeleton's fields on to the expander.
         assertEquals("owner " + FOLDER + " " + (is98(m) ? "file wav none" : "T A D 3"), p.id + " " + p.audioFolder + " "
            + (is98(m) ? p.defaultTrackType + " " + p.fileExtension + " " + p.defaultDescription : p.title + " " + p.author + " " + p.description + " " + p.flags));
         // delete answers true only if the save wrote e.json. Removing it lets the next manager's
         // iteration start without that file.
         assertTrue(host.app.getFileStreamPath("e.json").delete());
      }
   }

   @Test
   public void anHttpPlaylistExpandsIntoItsEntriesAndAMissingOneFails() throws Exception {
      // A local HTTP server, so the expander reads real .pls and .m3u responses over the network.
      ShoutcastServer server = ShoutcastServer.start();
      try {
         // A .pls with two entries. The first is a full URL of length -1 and the second is a path
         // relative to the .pls file.
         server.put("/radio/live.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=" + server.url("/stream")
            + "\nTitle1=Live\nLength1=-1\nFile2=songs/one.mp3\nTitle2=One\nLength2=180\nVersion=2\n");
         // The .m3u entry starts with "/", so it resolves against the server root and not the
         // .m3u's folder.
         server.put("/mix.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:120,Two\n/radio/two.mp3\n");
         server.fail("/gone.m3u", 404);
         String[] none = {};
         Playlist p = new Playlist.PlaylistExpander("owner", "Owner").addTracks(new String[] { server.url("/radio/live.pls"), server.url("/mix.m3u") },
            none, none, new String[] { "playlist", "playlist" }).build();
         // Length -1 turns "Live" into a STREAM. "songs/one.mp3" resolves beside live.pls, under
         // /radio/. Tracks from both playlists are listed in the order given.
         assertEquals(List.of("Live STREAM " + server.url("/stream"), "One FILE " + server.url("/radio/songs/one.mp3"),
            "Two FILE " + server.url("/radio/two.mp3")), tracks(p));
         // A 404 for any listed playlist makes build answer null instead of a partial playlist.
         assertNull(new Playlist.PlaylistExpander("owner", "Owner").addTracks(new String[] { server.url("/gone.m3u") }, none, none, none).build());
      } finally {
         server.stop();
      }
   }

   @Test
   public void cancelStopsARunningExpansionAndTheJobsQueuedBehindIt() throws Exception {
      for (Class<? extends Service> m : MANAGERS) {
         listen(m);
         current(m, skeleton(), true);
         // Writes p.json so the queued LOAD has a file to read.
         assertEquals("PLAYLIST_SAVED", send(intent(m, "SAVE", "p.json")));
         heard.clear();
         GatedApp.arm();
         // Started by hand: the host would wait for the worker, which the gate holds in mix.m3u.
         Service service = host.service(m);
         service.onStartCommand(expand(m), 0, 1);
         service.onStartCommand(intent(m, "LOAD", "p.json"), 0, 2);
         service.onStartCommand(expand(m), 0, 3);
         // Waits until the first EXPAND's worker is held at the asset read. The other two jobs
         // stay queued behind it.
         assertTrue(GatedApp.entered.await(10, TimeUnit.SECONDS));
         assertEquals(PlaylistStatus.EXPANDING, status(m));
         // Sent while the worker is still held, so the CANCEL reaches the manager before the
         // running expansion can finish.
         service.onStartCommand(intent(m, "CANCEL", null), 0, 4);
         GatedApp.release.countDown();
         // The host does not destroy a service that stops itself, so the queued jobs still reach
         // the worker: the LOAD drops what it loaded, the EXPAND does not start.
         host.run();
         // One cancellation error for each job, in queue order: the running EXPAND, then the LOAD,
         // then the second EXPAND.
         assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
         // The status ends on the last job's cancellation and not on the LOAD's.
         assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(m));
      }
   }

   private static MenuItem refreshItem(Audio509909 screen) {
      // The refresh action sits in the toolbar's menu. Its action view is replaced by a
      // ProgressBar while an expansion is running.
      return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
   }

   @Test
   public void refreshShowsProgressUntilExpandedOrFailedAcrossARotation() throws Exception {
      ActivityController<Audio509909> controller = host.open(Audio509909.class);
      // Group 6, row 0. After the rotation the dialog is checked to still be showing and titled
      // "Rising Tone".
      RoboMenuItem info = new RoboMenuItem(0);
      info.setGroupId(6);
      controller.get().onContextItemSelected(info);
      host.run();
      // Recorded so that the same text can be expected after the activity is recreated.
      String status = text(controller.get().findViewById(R.id.track_title));

      GatedApp.arm();
      MenuItem refresh = refreshItem(controller.get());
      controller.get().onOptionsItemSelected(refresh);
      assertTrue(refresh.getActionView() instanceof ProgressBar);
      // The manager takes the EXPAND and the gate holds it as it reads mix.m3u.
      host.service(Audio509909_PlaylistManager.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
      assertTrue(GatedApp.entered.await(10, TimeUnit.SECONDS));

      controller.recreate();
      // Runs the work that the recreation posted to the main thread before the new screen is
      // checked.
      shadowOf(Looper.getMainLooper()).idle();
      Audio509909 screen = controller.get();
      assertEquals(status, text(screen.findViewById(R.id.track_title)));
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertEquals("true Rising Tone", dialog.isShowing() + " " + text(dialog.findViewById(R.id.title_text)));
      // The new screen instance shows progress again while the expansion it did not start is still
      // held.
      assertTrue(refreshItem(screen).getActionView() instanceof ProgressBar);

      GatedApp.release.countDown();
      host.run();
      // Releasing the worker lets the expansion and its save finish, and the progress view is then
      // removed.
      assertNull(refreshItem(screen).getActionView());
      assertEquals(PlaylistStatus.SAVED, Audio509909_PlaylistManager.readStatus(host.app));

      // ERROR_EXPANDING stops it too: the skeleton is gone before the manager takes the EXPAND.
      listen(Audio509909_PlaylistManager.class);
      screen.onOptionsItemSelected(refreshItem(screen));
      assertTrue(refreshItem(screen).getActionView() instanceof ProgressBar);
      Audio509909_PlaylistManager.setCurrentPlaylist(null);
      host.run();
      assertEquals(List.of("ERROR ERROR_EXPANDING"), heard);
      assertNull(refreshItem(screen).getActionView());
   }

   @Test
   public void theScreenLoadsAFreshFileWithItsModesAndReloadsOnRestart() throws Exception {
      // A first open and close makes the screen write Audio509909_playlist.json. Running the host
      // lets that write finish before the file is read.
      host.open(Audio509909.class).pause().stop().destroy();
      host.run();
      File file = host.app.getFileStreamPath("Audio509909_playlist.json");
      String saved = Files.readString(file.toPath());
      // A fresh save records the default modes: SEQUENTIAL and OFF.
      assertTrue(saved.contains("\"shuffleMode\":\"SEQUENTIAL\"") && saved.contains("\"repeatMode\":\"OFF\""));
      Files.writeString(file.toPath(), saved.replace("Rising Tone", "Saved Tone"));
      // The modes stored in these preferences, not the ones in the file, are the ones the loaded
      // playlist must show.
      host.app.getSharedPreferences("com.sampledev.LilyAlanWalker.AudioActivity", 0).edit()
         .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
      ActivityController<Audio509909> controller = host.open(Audio509909.class);
      // "Saved Tone" can only come from the edited file, so the screen loaded the file instead of
      // expanding the arrays again.
      assertTrue(ScreensTest.titles(controller.get()).contains("Saved Tone"));
      // The screen hands the playlist it shows back to the manager to save.
      Playlist shown = Audio509909_PlaylistManager.getCurrentPlaylist();
      assertEquals("SHUFFLE ALL_TRACKS", shown.shuffleMode + " " + shown.repeatMode);

      // Stopping the screen makes the manager save, which ends with the SAVED status.
      controller.pause().stop();
      host.run();
      assertEquals(PlaylistStatus.SAVED, Audio509909_PlaylistManager.readStatus(host.app));
      Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("Saved Tone", "Edited Tone"));
      // A restart without recreating the activity must read the file again, so the edit made while
      // it was stopped appears.
      controller.restart().resume();
      host.run();
      assertTrue(ScreensTest.titles(controller.get()).contains("Edited Tone"));
   }
}
