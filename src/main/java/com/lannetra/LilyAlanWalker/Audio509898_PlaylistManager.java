/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources to the current playlist, and SAVE
 * writes the current playlist to a file. The working playlist lives in a static field, so it
 * outlives each service instance and other classes read it through the static getter. Each step
 * records its status both in a field and in shared preferences, so other components can ask
 * through the static status helpers. Results go out as local broadcasts. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can reach a loader or expander that is already
 * running.
 */
package com.lannetra.LilyAlanWalker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio509898_PlaylistManager extends IntentService {
   /**
    * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
    * the main thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Only ever set, to true, by a CANCEL intent. Once set, later LOAD and EXPAND intents handled
    * by the same instance end as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Kept in fields so the main thread can request cancellation of the loader or expander the
    * worker thread is using.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Replaced by a successful LOAD or EXPAND, and read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Set in onCreate, and every broadcast method depends on it.
    */
   private LocalBroadcastManager broadcaster;

   public Audio509898_PlaylistManager() {
      super("Audio509898_PlaylistManager");
      // Only the field is set here. Shared preferences keep whatever an earlier instance last
      // wrote.
      status = PlaylistStatus.UNKNOWN;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running save is not asked to cancel, so the file write can finish. An expander is
      // cancelled in every case.
      if (status != PlaylistStatus.SAVING) {
         if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCEL_REQUESTED;
         }
      }
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         // Handled here, before the intent is queued, so it takes effect while onHandleIntent may
         // still be busy with an earlier intent.
         if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
               playlistLoader.state = Playlist.PlaylistLoader.State.CANCEL_REQUESTED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            stopSelf();
         }
      }
      // The CANCEL intent is still queued and later reaches the empty CANCEL branch of
      // onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
            // passes 0, which accepts a playlist of any age.
            long ageLimit = intent.getLongExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.MAX_AGE_MILLISECS",
               86400000);

            Playlist playlist = null;
            // A missing or empty filename ends with ERROR_LOADING. No loader is created in that
            // case.
            if (filename != null && !"".equals(filename)) {
               playlist = loadPlaylist(filename, ageLimit);
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // Cancellation wins over a successful load. The loaded playlist is dropped and
            // currentPlaylist keeps its old value.
            if (cancelled ||
               ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (playlist != null) {
               if (playlist != null) {
                  Intent bcast = new Intent();
                  bcast.setAction("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  bcast.addCategory("android.intent.category.DEFAULT");
                  // Stored before the broadcast goes out, so receivers that call
                  // getCurrentPlaylist see the new playlist.
                  currentPlaylist = playlist;

                  bcast.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME", filename);
                  bcast.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcaster.sendBroadcast(bcast);
               }
            }
            else {
               // Reached with the status that loadPlaylist left: STALE, NOT_FOUND or
               // ERROR_LOADING. It stays LOADING when the loader reported failure without
               // throwing.
               Intent bcast = new Intent();
               bcast.setAction("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               bcast.addCategory("android.intent.category.DEFAULT");

               bcast.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.STATUS", status.name());
               bcast.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME", filename);
               broadcaster.sendBroadcast(bcast);
            }
         }
         else if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            int filesResId = 0;
            int trackTitlesResId = 0;
            int trackDescriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean doSave = false;
            String playlistId = null;
            if (playlist != null) {
               playlistId = playlist.id;

               // Each id defaults to 0 when its extra is missing.
               filesResId = intent.getIntExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILES_RES_ID", 0);
               trackTitlesResId = intent.getIntExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.TITLES_RES_ID", 0);
               trackDescriptionsResId = intent.getIntExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               trackTypesResId = intent.getIntExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

               filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME");
               // A null filename passes this test. With the save flag on, the later savePlaylist
               // call then rejects the null name and broadcasts ERROR_SAVING.
               doSave = (!"".equals(filename) &&
                  intent.getBooleanExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            Playlist expandedPlaylist = null;
            // Checked before any expander is built, so a CANCEL that has already arrived skips the
            // resource reads.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            } else {
               if (playlist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // Stored in the field before addTracks runs, so a CANCEL or onDestroy during
                     // expansion can reach it.
                     playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (playlistExpander != null) {
                        // All four ids must name string-array resources. An id of 0 from a missing
                        // extra makes getStringArray throw Resources.NotFoundException.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(trackTitlesResId);
                        String[] descriptions = resources.getStringArray(trackDescriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);

                        playlistExpander.audioFolder = playlist.audioFolder;
                        playlistExpander.defaultTrackType = playlist.defaultTrackType;
                        playlistExpander.fileExtension = playlist.fileExtension;
                        playlistExpander.defaultDescription = playlist.defaultDescription;

                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                     }
                  }
               }
            }

            // A cancelled expansion reports CANCELLED_EXPANDING even when build returned a
            // playlist.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            if (expandedPlaylist != null) {
               // AudioService is notified before currentPlaylist is replaced. The optional save
               // runs after the EXPANDED broadcast and moves the status on to SAVING and then
               // SAVED or ERROR_SAVING.
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.notifyPlaylistExpanded(expandedPlaylist);

               if (expandedPlaylist != null) {
                  Intent bcast = new Intent();
                  bcast.setAction("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  bcast.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = expandedPlaylist;

                  bcast.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.PLAYLIST_ID",
                     expandedPlaylist.id);
                  broadcaster.sendBroadcast(bcast);
               }
               if (doSave) {
                  savePlaylist(expandedPlaylist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // A null current playlist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
         }
         else if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.action.CANCEL".equals(action)) {
         }
      }
   }

   /**
    * Returns the loaded playlist only when it is fresh enough. Otherwise it returns null and
    * leaves the reason in status: the loader's own failure or cancellation, STALE, NOT_FOUND or
    * ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long ageLimit) {
      Playlist playlist = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader == null) {
         return playlist;
      }

      try {
         // Taken before load, so the time spent loading does not count toward the age. For
         // example, a file saved 10 hours earlier has an age of 36000000 ms, which is within
         // 86400000, so the status becomes FRESH. A saved time later than now gives a negative
         // age, which is STALE unless the limit is 0 or less.
         long now = System.currentTimeMillis();
         playlistLoader.load(this, filename);
         if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
            return playlist;
         long age = now - playlistLoader.savedMilliSecs;
         // A non-positive age limit accepts a playlist of any age
         if (ageLimit <= 0 ||
            (age >= 0 && age <= ageLimit)) {
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);
         } else {
            setStatus(PlaylistStatus.STALE);
         }
      }
      catch (FileNotFoundException e) {
         // FileNotFoundException is a subclass of IOException, so this catch must come first to
         // report NOT_FOUND.
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   }

   /**
    * Success returns straight after the SAVED broadcast. Invalid input or an IOException falls
    * through to ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so a CANCEL during the save marks this saving loader as
         // CANCEL_REQUESTED.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader == null)
            return;
         try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent bcast = new Intent();
            bcast.setAction("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcast.addCategory("android.intent.category.DEFAULT");

            bcast.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(bcast);
            return;
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so by the time this returns, getStatus in any component sees the
    * new value.
    */
   private void setStatus(PlaylistStatus STATUS) {
      status = STATUS;

      SharedPreferences prefs = getSharedPreferences("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager",
         Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", STATUS.name());
            editor.commit();
         }
      }
   }

   /**
    * Reads the persisted value rather than the field, so it works without a service instance. It
    * returns UNKNOWN when nothing has been stored. valueOf throws if the stored text is not a
    * constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistStatus STATUS = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = contextWrapper.getSharedPreferences(
         "com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains("STATUS")) {
            STATUS = PlaylistStatus.valueOf(prefs.getString(
               "STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      return STATUS;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      // Persisted status remains after the service stops, so this reflects the last recorded step,
      // not a check that work is running.
      return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus STATUS = getStatus(contextWrapper);
      return ((STATUS == PlaylistStatus.LOADING) || (STATUS == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus STATUS = getStatus(contextWrapper);
      return ((STATUS == PlaylistStatus.SAVING) || (STATUS == PlaylistStatus.EXPANDING));
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.action.LOAD",
         null, context, Audio509898_PlaylistManager.class);
      intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME", filename);
      // 0 disables the age check in loadPlaylist, so any saved playlist is accepted.
      intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * The status extra is always sent. Filename and playlist id are added only when they are
    * non-null.
    */
   private void broadcastError(String filename, String id) {
      Intent intent = new Intent();
      intent.setAction("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");

      intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME", filename);
      }
      if (id != null) {
         intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.PLAYLIST_ID", id);
      }
      broadcaster.sendBroadcast(intent);
   }

   public static String getActionPrefix() {
      // Only the action strings use this prefix. Extra keys start with the shorter
      // com.sampledev.LilyAlanWalker.PlaylistManager.extra. form.
      return "com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.";
   }
}
