/*
 * Drives AudioCacheService through the screens' row menus against a local test server, then checks
 * the cache map, the files under the cache directory, the server's request count and the
 * broadcasts collected in heard. Each test writes a saved playlist of server URLs, opens a screen
 * on it through AppHost, selects context items and calls host.run() so services, downloads and
 * broadcasts settle before the asserts. The cache service is reached through host.service(), so
 * the tests see the same instance the screens are bound to.
 */
package com.lannetra.LilyAlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
   /**
    * Prefix shared by the app's actions and extra keys.
    */
   private static final String P = "com.sampledev.LilyAlanWalker.";
   private ShoutcastServer server;
   private AppHost host;
   /** The cache service's broadcasts and the downloader's PROGRESS, as the app sent them. */
   private final List<Intent> heard = new ArrayList<>();

   @Before
   public void setUp() throws Exception {
      server = ShoutcastServer.start();
      host = new AppHost();
      // The filter lists the default category because an intent carrying a category the filter
      // lacks does not match it.
      IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR"}) {
         filter.addAction(P + "AudioCache.broadcast." + action);
      }
      // Registered after AppHost has replaced the LocalBroadcastManager, so this receiver sits on
      // the same new instance the app broadcasts through.
      LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            heard.add(intent);
         }
      }, filter);
   }

   @After
   public void tearDown() {
      server.stop();
   }

   /** Opens Audio509909 on its saved playlist file, holding the server's files at these paths. */
   private ActivityController<Audio509909> open(String... paths) throws Exception {
      return open(Audio509909.class, paths);
   }

   private <T extends Activity> ActivityController<T> open(Class<T> screenClass, String... paths) throws Exception {
      JSONArray tracks = new JSONArray();
      for (String path : paths) {
         // Each track's title is its path, so rows can be told apart by path.
         tracks.put(new JSONObject().put("uri", server.url(path)).put("title", path).put("type", "FILE"));
      }
      // Written before the screen opens so the screen finds it; the file name comes from the
      // screen's simple class name and the playlist id from its full name.
      write(screenClass.getSimpleName() + "_playlist.json", new JSONObject().put("savedMilliSecs", System.currentTimeMillis())
         .put("playlist", new JSONObject().put("id", screenClass.getName()).put("tracks", tracks)).toString());
      ActivityController<T> screen = host.open(screenClass);
      if (screenClass == Audio509898.class) {
         // This screen builds its list from its arrays; its manager loads the saved file on request.
         host.app.startService(Audio509898_PlaylistManager.createLoadIntent(host.app, "Audio509898_playlist.json"));
         host.run();
      }
      return screen;
   }

   private void write(String name, String text) throws Exception {
      // Mode 0 is private and replaces any earlier file of that name.
      try (OutputStream out = host.app.openFileOutput(name, 0)) {
         out.write(text.getBytes(StandardCharsets.UTF_8));
      }
   }

   /** The screen's context item of group for the row. */
   private static void select(Activity screen, int group, int row) {
      // The row index is carried as the item's id, with the group id set beside it.
      RoboMenuItem item = new RoboMenuItem(row);
      item.setGroupId(group);
      screen.onContextItemSelected(item);
   }

   /** Long-presses the row and returns its context menu's item titles. */
   private static List<String> longPress(Activity screen, int row) {
      RecyclerView list = screen.findViewById(R.id.recycler);
      // The long press must be consumed, which leaves the row's context menu as the latest dialog.
      assertTrue(list.getChildAt(row).performLongClick());
      ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      List<String> titles = new ArrayList<>();
      for (int i = 0; i < items.getCount(); i++) {
         titles.add(items.getAdapter().getItem(i).toString());
      }
      return titles;
   }

   private List<String> actions() {
      List<String> actions = new ArrayList<>();
      for (Intent intent : heard) {
         // The greedy pattern strips everything up to the last dot:
         // "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
         actions.add(intent.getAction().replaceAll(".*\\.", ""));
      }
      return actions;
   }

   @Test
   public void downloadAndPlayFromTheRowMenuPlaysTheCachedFile() throws Exception {
      List<ShadowMediaPlayer> players = new ArrayList<>();
      // Every player the app creates is recorded, so the last one is the player opened for the
      // chosen track.
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
      for (Class<? extends Activity> screenClass : List.of(Audio509898.class, Audio509909.class)) {
         String path = "/" + screenClass.getSimpleName() + ".mp3";
         // Each screen gets its own file, so the second pass cannot find the first pass's download
         // already cached.
         server.put(path, "audio/mpeg", new byte[1000]);
         String uri = server.url(path);
         Activity screen = open(screenClass, path).get();
         List<String> menu = longPress(screen, 0);
         // The item is clicked by its title, so the test does not depend on the menu's order.
         shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(menu.indexOf("Download and play"));
         host.run();
         AudioCacheService cache = host.service(AudioCacheService.class);
         assertTrue(cache.getCacheItem(uri).pinned);
         AudioService player = host.service(AudioService.class);
         assertTrue(player.isPlaying());
         assertEquals(uri, player.getCurrentItem().uri);
         // The player reads the cached file's path, not the server URL.
         assertEquals(DataSource.toDataSource(cache.getPath(uri)), players.get(players.size() - 1).getDataSource());
         menu = longPress(screen, 0);
         assertTrue(menu.contains("Delete download"));
         assertFalse(menu.contains("Download"));
      }
   }

   @Test
   public void queuedDownloadIsCachedDeletedAndCancelled() throws Exception {
      server.put("/song.mp3", "audio/mpeg", new byte[100_000]);
      String uri = server.url("/song.mp3");
      Audio509909 screen = open("/song.mp3").get();
      AudioCacheService cache = host.service(AudioCacheService.class);
      // Selecting the same row twice before anything runs queues two starts for one uri; the
      // server must still see a single request.
      select(screen, 12, 0);
      select(screen, 12, 0);
      host.run();
      assertEquals("a second start for a queued uri is not counted twice", 1, server.requests());
      assertTrue(cache.getCacheItem(uri).pinned);
      assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
      File file = new File(cache.getPath(uri));
      assertEquals(100_000, file.length());
      assertTrue(file.getPath().startsWith(host.app.getCacheDir().getPath()));
      assertTrue(actions().containsAll(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
      // The last PROGRESS broadcast reports the whole 100_000 bytes of 100_000.
      Intent progress = heard.get(actions().lastIndexOf("PROGRESS"));
      assertEquals(100_000, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
      assertEquals(100_000, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
      assertTrue(shadowOf(cache).isForegroundStopped());

      // A file already in the cache is not fetched, and leaves the service out of the foreground.
      select(screen, 12, 0);
      host.run();
      assertEquals(1, server.requests());
      assertTrue(shadowOf(cache).isForegroundStopped());

      // A saved position of 5000 is set first so that the reset to 0 below is visible.
      cache.setProgress2(uri, 5000);
      select(screen, 18, 0);
      assertEquals("the saved position is reset", 0, cache.getCacheItem(uri).progress);

      select(screen, 19, 0);
      host.run();
      assertFalse(file.exists());
      assertFalse(cache.getCacheItem(uri).pinned);
      assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
      assertTrue(actions().contains("DELETED"));

      // Downloaded again, but cancelled while it waits behind another download.
      select(screen, 12, 0);
      // The downloader's start intent is taken off the queue by hand, so the next selection is
      // handled before the download runs; delivering it afterwards must end as CANCELLED with no
      // new request.
      Intent download = shadowOf(host.app).getNextStartedService();
      select(screen, 13, 0);
      host.run();
      host.service(FileDownloader.class).onStartCommand(download, 0, 1);
      host.run();
      assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
      assertFalse(file.exists());
      assertEquals(1, server.requests());
      assertTrue(shadowOf(cache).isForegroundStopped());
   }

   @Test
   public void htmlReplyAndServerErrorEndInErrorWithTheirMessages() throws Exception {
      // One reply is an HTML page and the other a 500, so both reach ERROR by different paths.
      server.put("/page.mp3", "text/html", "<html><body>Not here</body></html>");
      server.fail("/gone.mp3", 500);
      Audio509909 screen = open("/page.mp3", "/gone.mp3").get();
      select(screen, 12, 0);
      select(screen, 12, 1);
      host.run();
      AudioCacheService cache = host.service(AudioCacheService.class);
      List<String> errors = new ArrayList<>();
      for (Intent intent : heard) {
         if (intent.getAction().endsWith("ERROR") && intent.hasExtra(P + "extra.ERROR_MESSAGE")) {
            // Each message is paired with the file extra, so it can be tied to its uri.
            errors.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
         }
      }
      assertTrue(errors.contains(server.url("/page.mp3") + " Not an audio file: text/html"));
      assertTrue(errors.contains(server.url("/gone.mp3") + " Download failed: the server answered 500"));
      for (String path : new String[] {"/page.mp3", "/gone.mp3"}) {
         assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(server.url(path)).state);
         assertFalse(new File(cache.getPath(server.url(path))).exists());
      }
      assertTrue(shadowOf(cache).isForegroundStopped());
   }

   @Test
   public void cacheMapIsMergedSavedAndLoadedBackByANewService() throws Exception {
      String old = server.url("/old.mp3");
      // A per-screen cache file in the map's JSON form, holding one downloaded, pinned entry with
      // a position of 42000.
      write("Audio509909_cache.dat", new JSONObject().put(old, new JSONObject()
         .put("fileName", "old.mp3").put("pinned", true).put("state", "DOWNLOADED").put("progress", 42000)).toString());
      ActivityController<Audio509909> first = open();
      assertEquals(42000, host.service(AudioCacheService.class).getCacheItem(old).progress);
      // Once its entry is in the service's map, the per-screen file is deleted.
      assertFalse(host.app.getFileStreamPath("Audio509909_cache.dat").exists());
      first.pause().stop().destroy();
      // Closing the screen and destroying the cache service lets AudioCacheSaver run; its
      // foreground notification uses the audio_cache channel.
      host.destroy(AudioCacheService.class);
      host.run();
      assertEquals("audio_cache", shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification().getChannelId());

      // Clearing the static registry makes the next service load audio_cache.dat from disk, as a
      // new process would.
      AudioCacheService.registerMap("audio_cache.dat", null);
      open();
      AudioCacheService cache = host.service(AudioCacheService.class);
      assertTrue(cache.getCacheItem(old).pinned);
      assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(old).state);
      assertEquals(42000, cache.getCacheItem(old).progress);
      // The path is rebuilt from the entry's fileName under the audio folder of the cache
      // directory.
      assertEquals(new File(host.app.getCacheDir(), "audio/old.mp3").getPath(), cache.getPath(old));
   }

   @Test
   public void downloadFinishedUnderAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
      server.put("/song.mp3", "audio/mpeg", new byte[1000]);
      String uri = server.url("/song.mp3");
      Audio509909 screen = open("/song.mp3").get();
      AudioCacheService cache = host.service(AudioCacheService.class);
      select(screen, 12, 0);
      // Switching the cache file while the download is still queued sends its result into
      // audio_cache.dat instead of the service's current map.
      cache.changeCacheFile("other.dat");
      host.run();
      assertFalse(cache.hasEntry(uri));
      AudioCacheMap map;
      try (InputStream in = host.app.openFileInput("audio_cache.dat")) {
         // Read straight from disk to see what the finished download wrote.
         map = AudioCacheMap.read(in);
      }
      assertTrue(map.getItem(uri).pinned);
      assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItem(uri).state);
      assertTrue(new File(map.getPath(uri)).exists());
      assertTrue(actions().contains("DOWNLOADED"));
      assertTrue(shadowOf(cache).isForegroundStopped());
      // That write runs through AudioCacheUpdater in the foreground on the audio_cache channel.
      assertEquals("audio_cache", shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification().getChannelId());
   }

   @Test
   public void syncTaskReconcilesPinsWithTheFiles() throws Exception {
      server.put("/a.mp3", "audio/mpeg", new byte[1000]);
      server.put("/b.mp3", "audio/mpeg", new byte[1000]);
      ActivityController<Audio509909> screen = open("/a.mp3", "/b.mp3");
      select(screen.get(), 12, 0);
      select(screen.get(), 12, 1);
      host.run();
      AudioCacheService cache = host.service(AudioCacheService.class);
      String a = server.url("/a.mp3");
      String b = server.url("/b.mp3");
      // Item a keeps its pin but loses its file, and b keeps its file but loses its pin.
      assertTrue(new File(cache.getPath(a)).delete());
      cache.setPinned(b, false);
      // Stopping and restarting the screen is the only step between these changes and the checks,
      // so it is what starts the reconciling.
      screen.pause().stop().restart().resume();
      host.run();
      assertFalse("a pinned item whose file is gone is unpinned", cache.getCacheItem(a).pinned);
      assertTrue("a downloaded item with its file is pinned", cache.getCacheItem(b).pinned);
   }
}
