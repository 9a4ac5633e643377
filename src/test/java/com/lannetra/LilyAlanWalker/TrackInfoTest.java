/*
 * Drives the "Track info" entry of each screen's row context menu and checks which sections of the
 * resulting dialog are visible and what they say. Tags come from Robolectric's metadata retriever,
 * and stream status comes from a local ShoutcastServer that is started before each test and
 * stopped after it. trackInfo does the long-press, menu pick and wait, and section reads one
 * TextView. openWithStream writes a playlist file and has the screen's playlist manager service
 * load it. Every test repeats its whole body for each screen class in SCREENS, so a failure
 * message passes the class name to tell the screens apart.
 */
package com.lannetra.LilyAlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * Track info from a row's context menu, on both screens. The host's managed dialogs are
 * Robolectric's: removeDialog only forgets a dialog and showDialog prepares it only when it
 * creates it, so the info dialog is read the first time a screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
   private static final List<Class<? extends Activity>> SCREENS = List.of(Audio509898.class, Audio509909.class);
   /**
    * One host serves every screen a test opens, so the screens share one app's file directory;
    * that is why openWithStream puts the screen's name in the playlist file name.
    */
   private final AppHost host = new AppHost();
   private ShoutcastServer server;

   @Before
   public void startServer() throws Exception {
      server = ShoutcastServer.start();
   }

   @After
   public void stopServer() {
      server.stop();
   }

   /**
    * Long-presses the row, picks "Track info" and waits until the progress dialog is removed;
    * returns the info dialog, or null when none was shown.
    */
   private Dialog trackInfo(Activity screen, int row) {
      // Clears earlier toasts, including those from a previous loop pass, so getTextOfLatestToast
      // afterwards only sees toasts raised by this call.
      ShadowToast.reset();
      RecyclerView list = screen.findViewById(R.id.recycler);
      // Row is a child index of the laid-out list, not an adapter position. The call is true only
      // when a long-click listener consumed the press.
      assertTrue(list.getChildAt(row).performLongClick());
      AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
      // The item click below picks by position, so this pins "Track info" to position 0 before
      // clicking it.
      assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
      shadowOf(menu.getListView()).performItemClick(0);
      // Dialog 3 is the progress dialog, and it must already be showing when the click returns.
      assertTrue(shadowOf(screen).getDialogById(3).isShowing());
      // Fails the test if dialog 3 is still known to the screen after 5000 ms.
      assertTrue(host.runUntil(() -> shadowOf(screen).getDialogById(3) == null, 5000));
      // Dialog 2 is the info dialog; when the lookup failed and only a toast was shown, this is
      // null.
      return shadowOf(screen).getDialogById(2);
   }

   /** The section's text, or null when the dialog hides it. */
   private static String section(Dialog info, int textId) {
      TextView text = info.findViewById(textId);
      // Both INVISIBLE and GONE give null, so the tests cannot tell the two apart.
      return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
   }

   private static AudioItem item(Activity screen, int row) {
      RecyclerView list = screen.findViewById(R.id.recycler);
      return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
   }

   /** Opens the screen, then has its playlist manager load a saved playlist of one live stream. */
   private Activity openWithStream(Class<? extends Activity> screenClass) throws Exception {
      Activity screen = host.open(screenClass).get();
      String file = screenClass.getSimpleName() + "_playlist.json";
      JSONObject stream = new JSONObject().put("uri", server.url("/stream")).put("title", "Radio")
         .put("description", "Live radio").put("type", "STREAM");
      JSONObject playlist = new JSONObject().put("id", screenClass.getName()).put("tracks", new JSONArray().put(stream));
      Files.writeString(host.app.getFileStreamPath(file).toPath(),
         new JSONObject().put("savedMilliSecs", System.currentTimeMillis()).put("playlist", playlist).toString());
      // Each screen has its own playlist manager class, so the load intent comes from the one that
      // matches the screen.
      Intent load = screenClass == Audio509898.class ? Audio509898_PlaylistManager.createLoadIntent(host.app, file)
         : Audio509909_PlaylistManager.createLoadIntent(host.app, file);
      host.app.startService(load);
      host.run();
      // Row 0 now holding the stream proves the service finished its load during host.run.
      assertEquals("Radio", item(screen, 0).title);
      return screen;
   }

   /** The screen's own error toast, or the TrackInfoError toast where the screen has none. */
   private static String noStatusToast(Activity screen) {
      // Audio509898 has its own hard-coded message, while the other screen uses the string
      // resource.
      return screen instanceof Audio509898 ? "Error trying to get metadata."
         : screen.getString(R.string.unable_to_get_track_info);
   }

   @Test
   public void bundledTrackShowsItsTagsAndOneWithoutShowsTitleAndDescriptionOnly() {
      for (Class<? extends Activity> screenClass : SCREENS) {
         // Every file descriptor the retriever opens is keyed as "asset", so whatever bundled file
         // the screen reads gets the tags added below.
         DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
         DataSource asset = DataSource.toDataSource("asset");
         ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lily");
         ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
         ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
         Activity screen = host.open(screenClass).get();
         AudioItem track = item(screen, 1);
         Dialog info = trackInfo(screen, 1);
         assertEquals(track.title, section(info, R.id.title_text));
         assertEquals("Lily", section(info, R.id.artist_text));
         assertEquals("Tones", section(info, R.id.album_text));
         assertEquals("2024", section(info, R.id.year_text));
         assertNull(section(info, R.id.shoutcast_text));
         assertEquals(track.description, section(info, R.id.description_text));

         // Clears the tags, and the transform is set again right after. A fresh screen is then
         // opened so its info dialog is prepared from the empty tags rather than the ones already
         // shown.
         ShadowMediaMetadataRetriever.reset();
         DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
         screen = host.open(screenClass).get();
         info = trackInfo(screen, 1);
         assertEquals(track.title, section(info, R.id.title_text));
         assertNull(section(info, R.id.artist_text));
         assertNull(section(info, R.id.album_text));
         assertNull(section(info, R.id.year_text));
         assertEquals(track.description, section(info, R.id.description_text));
      }
   }

   @Test
   public void liveStreamShowsTheSongAndTheStatusBlockOfItsServer() throws Exception {
      // The arguments are 12 listeners, status 1, peak 30, max 100, unique 9 and bitrate 128. They
      // come back in the expected text as "Stream is online", "Listeners: 12 (unique 9)", "Peak
      // listeners: 30", "Max listeners: 100" and "Bitrate: 128 kbps".
      server.status(12, 1, 30, 100, 9, 128, "Walker, Alan - Faded");
      // The expected text is built with the platform line separator rather than a literal newline.
      String nl = System.getProperty("line.separator");
      for (Class<? extends Activity> screenClass : SCREENS) {
         Dialog info = trackInfo(openWithStream(screenClass), 0);
         // The song title from the status page follows the item's title after one blank line.
         assertEquals("Radio" + nl + nl + "Walker, Alan - Faded", section(info, R.id.title_text));
         assertEquals("Stream is online" + nl + "Listeners: 12 (unique 9)" + nl + "Peak listeners: 30" + nl
            + "Max listeners: 100" + nl + "Bitrate: 128 kbps", section(info, R.id.shoutcast_text));
         assertNull(section(info, R.id.artist_text));
         assertEquals("Live radio", section(info, R.id.description_text));
      }
   }

   @Test
   public void badStatusPageIsNotAskedForAgain() throws Exception {
      // This page is served with status 200, so the lookup fails in reading the body, not at the
      // HTTP level.
      server.put("/7.html", "text/html", "<html><head><title>Busy</title></head></html>");
      for (Class<? extends Activity> screenClass : SCREENS) {
         Activity screen = openWithStream(screenClass);
         // The first lookup must make exactly one request and the second none, which shows the
         // failed status is remembered for this stream.
         int before = server.requests();
         assertNull(screenClass.getSimpleName(), trackInfo(screen, 0));
         assertEquals(before + 1, server.requests());
         assertEquals(noStatusToast(screen), ShadowToast.getTextOfLatestToast());

         // The next request opens at once, with the item's title and description only.
         Dialog info = trackInfo(screen, 0);
         assertEquals(before + 1, server.requests());
         assertEquals("Radio", section(info, R.id.title_text));
         assertNull(section(info, R.id.shoutcast_text));
         assertEquals("Live radio", section(info, R.id.description_text));
      }
   }

   @Test
   public void serverThatDoesNotAnswerEndsWithTheErrorToast() throws Exception {
      for (Class<? extends Activity> screenClass : SCREENS) {
         Activity screen = openWithStream(screenClass);
         // With the server stopped, the status request cannot connect.
         server.stop();
         assertNull(screenClass.getSimpleName(), trackInfo(screen, 0));
         assertEquals(noStatusToast(screen), ShadowToast.getTextOfLatestToast());
         // Restarting keeps a live server for the next pass, which builds its stream URL from the
         // new port, and for stopServer.
         server = ShoutcastServer.start();
      }
   }
}
