/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, keeps
 * the latest result in a static field that the rest of the app reads, and reports each outcome
 * through local broadcasts. Each step records a status that is also written to shared preferences,
 * so the static helpers can report progress from any context. A cancel request is caught in
 * onStartCommand before it is queued: it sets a flag, asks the current loader and expander to
 * stop, and stops the service. Expanding works on whatever playlist is current, so a load or
 * setCurrentPlaylist call must come first.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio509909_PlaylistManager extends IntentService {
	
	/**
	 * Besides building action names, this prefix with its trailing dot removed is the shared
	 * preferences file name that setStatus writes and readStatus reads.
	 */
	private static final String ACTION_PREFIX = "com.sampledev.LilyAlanWalker.Audio509909.PlaylistManager.";
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.sampledev.LilyAlanWalker.PlaylistManager.";
	// Multiple actions:
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand on the main thread, so it takes effect at once instead of waiting
	 * behind queued load, expand or save work.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcasts:
	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	/**
	 * Carries the status name, for example STALE or NOT_FOUND, so receivers can tell why no
	 * playlist was produced.
	 */
	public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	/**
	 * Always carries the status name, and adds the file name or playlist id only when the failing
	 * path knows it.
	 */
	public static final String BCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	
	// Parameters (for ACTION_LOAD/EXPAND/SAVE):
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Read with a default of 24 hours; a value of zero or less turns the age check in loadPlaylist
	 * off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	// For Expander:
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the file name extra is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Make available to the rest of the app:
	private static Playlist currentPlaylist = null;
	/**
	 * The static field outlives this service instance and is replaced on every successful load or
	 * expand.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these objects on the worker thread; each load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only a cancel request sets this, and nothing in this class clears it, so later requests
	 * handled by the same instance also see it.
	 */
	private volatile boolean cancelled; // can be modified by onDestroy() and onStartCommand()

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// request loader and expander to stop early
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCEL_REQUESTED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	    	// The cancel intent still goes on to super and is queued; onHandleIntent matches no
	    	// action for it and does nothing.
	    	if (ACTION_CANCEL.equals(action)) {
	    		// (1) to force cancellation checking in onHandleIntent(Intent) whenever it requests
	    		cancelled = true;
				// (2) request loader and expander to stop early.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCEL_REQUESTED;
				}
				if (expander != null) {
					expander.cancel();
				}
	    		this.stopSelf();
	    	}
		}
    	return super.onStartCommand(intent, flags, startId);
    }

	public Audio509909_PlaylistManager() {
		super("Audio509909_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load:
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				
				// Checked after the load returns, so a cancel that arrives mid-load discards the
				// result instead of publishing it.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else if (newPlaylist != null)
				{
			        // Notify others:
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast goes out, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                    broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand:
				Playlist playlist2Expand = currentPlaylist;
				
				// Error
				if (playlist2Expand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId2Expand = playlist2Expand.id;
				// Each id defaults to 0, so the caller must supply all four resource ids for the
				// arrays to be found.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off; a null name passes this test, but savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// Check request for cancellation before performing heavy processing
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist2Expand.id);
					return;
				} else if (playlist2Expand != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so a cancel or onDestroy can reach it; it copies the
						// source playlist's metadata and then adds tracks from four arrays read as
						// parallel, one entry per track.
						expander = new Playlist.PlaylistExpander(playlist2Expand.id, playlist2Expand.name);
						if (expander != null) {
							String[] fileList = res.getStringArray(filesResId);
							String[] trackPrintTitles = res.getStringArray(titlesResId);
							String[] trackPrintDescriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.audioFolder = playlist2Expand.audioFolder;
							expander.title = playlist2Expand.title;
							expander.author = playlist2Expand.author;
							expander.description = playlist2Expand.description;
							expander.flags = playlist2Expand.flags;
							expandedPlaylist = expander.addTracks(fileList, trackPrintTitles, trackPrintDescriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId2Expand);
					return;
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before the current playlist is
					// replaced.
					AudioService.notifyPlaylistExpanded(expandedPlaylist);
			        // Notify others:
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                    broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs on the same worker thread straight after the broadcast, so a
					// queued request waits until it finishes.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId2Expand);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist; if it is null or the file name is missing or empty,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist2Save = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist2Save, fileName);
			}
        }
	}
	
	/**
	 * Returns a playlist only when the file loads and passes the age check; otherwise it returns
	 * null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the
	 * loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String _fileName, long _maxAgeMilliSecs) {
		Playlist PlaylistMine = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
    			// Taken before loading, so the load time does not count towards the file's age.
    			long nowMilliSecs = System.currentTimeMillis();
        		loader.load(this, _fileName);
        		if (loader.isCancelled() || loader.hasFailed())
        		{
        			// Cancelled
        		}
        		else if (_maxAgeMilliSecs > 0 && ((nowMilliSecs - loader.savedMilliSecs) < 0 || (nowMilliSecs - loader.savedMilliSecs) > _maxAgeMilliSecs)) {
        			/*
        			 * NOTE (nowMilliSecs - savedMilliSecs) will be negative if the device clock time was changed to the past.
        			 */
	        		// savedMilliSecs is too old (or in the future).
	        		setStatus(PlaylistStatus.STALE);
        		} else {
        			// List is up-to-date or test is being bypassed. So return the loaded list.
                    PlaylistMine = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify others:
                    AudioService.notifyPlaylistLoaded(PlaylistMine);
        		}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return PlaylistMine;
	}

	/**
	 * Used by both the save action and save-after-expand; any rejected input or IOException ends
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist _playlist2Save, String _fileName) {
		// SAVE
		if (_playlist2Save != null && _fileName != null && !"".equals(_fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader with one that wraps the playlist, so cancellation and
			// onDestroy act on this save.
			loader = new Playlist.PlaylistLoader(_playlist2Save);
			if (loader != null) {
				try {
					loader.save(this, _fileName);
					setStatus(PlaylistStatus.SAVED);
					// Notify others:
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, _fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
					// Returning here skips the shared error reporting below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(_fileName, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a readStatus call that follows sees the new value.
		SharedPreferences sp = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit(); // True if the save worked, false otherwise
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; it reads only the persisted value and
	 * never the status field of a running instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				foundStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return foundStatus;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Treats LOADING and EXPANDING as busy; a load left at LOADING after a cancel or failure keeps
	 * reporting busy until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A maximum age of 0 turns the staleness check off, so any saved file, however old, is
	 * accepted.
	 */
	static Intent createLoadIntent(Context packageContext, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio509909_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Sends the status field as it stands, so callers set the error status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Exposes the prefix for code outside this class that builds or matches these action names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
