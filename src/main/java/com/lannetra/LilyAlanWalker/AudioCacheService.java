/*
 * Runs a background service that keeps a map of downloaded audio files keyed by source URI. It
 * coordinates separate saver, loader, updater and downloader services through local broadcasts.
 * Commands arrive as intents in onStartCommand or as direct calls through the binder, and each one
 * starts a worker service. Four receivers registered in onCreate react to the workers' reply
 * broadcasts, update the map and rebroadcast the results under this service's own actions. A
 * static registry ties cache file names to maps, and a download counter keeps the service in the
 * foreground until it returns to zero.
 */
package com.lannetra.LilyAlanWalker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Sends every broadcast of this service and registers its receivers. It is set in onCreate, so
     * no receiver or broadcast method can run before that.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional external observer. cacheMapListener forwards each status change to it after
     * broadcasting, and skips it while it is null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Static, so every instance of the service shares it. It maps each cache file name to its
     * AudioCacheMap and is created lazily by registerMap. A ConcurrentHashMap keeps concurrent
     * lookups and writes from corrupting the table. Entries stay after onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that the current map belongs to. It is empty until changeCacheFile or
     * a load switches to a file. Download requests carry it so that replies can be matched back to
     * the map in use.
     */
    private String currentFile = "";
    /**
     * Name to load once the save in progress ends. The saver receiver starts loading it and then
     * clears it, and startLoading clears it when that name is loaded directly.
     */
    private String pendingFile = "";
    /**
     * Name of the save in flight, or empty. startSaving refuses a second save of the same name
     * until the saver replies for it.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty. startLoading refuses a second load of the same name
     * until the loader receiver clears it.
     */
    private String loadingFile;
    /**
     * Wall-clock times compared by isChangedSinceSave. lastChangeTime moves on each map status
     * change or load, and lastSaveTime moves on each confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Count of downloads started by startDownload that have not yet ended. Each end event
     * decrements it. Reaching zero clamps it to 0, saves the map if it changed and drops the
     * foreground notification.
     */
    private int activeDownloads;
    /**
     * URIs with a download in progress. The set is used to avoid starting a download twice and to
     * decide whether an end event should decrement activeDownloads. It is null whenever it is
     * empty, so readers go through isQueued or a null check.
     */
    private Set<String> queuedFiles;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need a channel before a notification can be posted. Low importance
        // with no badge, lights or vibration keeps progress updates quiet, and the channel id
        // matches the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so a fresh one replaces it only if it is
        // null or the EMPTY placeholder. The status listener is attached here because
        // cacheMapListener is declared after cacheMap and is still null when that initializer
        // runs.
        if(cacheMap == null||cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = cacheMapListener;

        // Each receiver is registered once and listens for the reply actions of one worker
        // service. onDestroy unregisters all four.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.LilyAlanWalker.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with an empty name means that no save counts as in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.LilyAlanWalker.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.LilyAlanWalker.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM are accepted but do nothing beyond keeping the service started.
        if(action.equals("com.sampledev.LilyAlanWalker.AudioCache.action.START")) {
        } else if(action.equals("com.sampledev.LilyAlanWalker.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache file. If both are
            // empty, saveCache and startLoading ignore the request.
            if((filename == null||filename.length() == 0)&&currentFile != null&&currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.LilyAlanWalker.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change was recorded after the
            // last confirmed save.
            if(!onlyIfChanged||isChangedSinceSave())
                saveCache(filename);
        } else if(action.equals("com.sampledev.LilyAlanWalker.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FILENAME");
            if((filename == null||filename.length() == 0)&&currentFile != null&&currentFile.length() > 0)
                filename = currentFile;
            startLoading(filename);
        } else if(action.equals("com.sampledev.LilyAlanWalker.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.sampledev.LilyAlanWalker.AudioCache.action.DOWNLOAD")) {
            String fromuri = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampledev.LilyAlanWalker.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY_INTENT");
            startDownload(fromuri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.sampledev.LilyAlanWalker.AudioCache.action.DELETE")) {
            String fromuri = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI");
            deleteCached(fromuri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFile only when isChangedSinceSave is true. It is called
     * when the last download ends and on destroy.
     */
    private void saveIfChanged() {
        if(isChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight. The
     * saver's intent carries only the name, so the map is first registered under that name, where
     * findMap can return it. savingFile stays set until a SAVED, CANCELLED or ERROR reply for that
     * name arrives.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if(filename == null||filename.length() == 0)
            return;
        if(map == null)
            return;

        if(filename.equals(savingFile))
            return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        registerMap(filename, map);

        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILENAME", filename);
        savingFile = filename;
        // ContextCompat starts a foreground service on Android O and later, and a normal service
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap findMap(String filename) {
        if(filename == null||filename.length() == 0 || cacheMaps == null)
            return null;
        AudioCacheMap map = cacheMaps.get(filename);
        return map;
    }

    /**
     * Starts the loader for a name unless a load of the same name is in flight. A name waiting in
     * pendingFile is dropped, because it is being loaded now.
     */
    final void startLoading(String filename) {
        if(filename == null||filename.length() == 0)
            return;
        if(filename.equals(loadingFile))
            return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if(filename.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Handles replies from AudioCacheLoader. A reply with MERGE_AND_DELETE belongs to a load
     * started by requestLoad, whose map is folded into the current one. Without that flag, only a
     * reply for currentFile switches maps.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.sampledev.LilyAlanWalker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FILENAME");
                if(filename != null&&filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.LilyAlanWalker.extra.MERGE_AND_DELETE", false);
                    // Merge replies leave loadingFile alone, because requestLoad never sets it.
                    if(mergeAndDelete) {
                        if(mergeCacheFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFile)) {
                        // Switching with merge on folds the entries of the map in use into the map
                        // registered under the name, so entries added while loading are kept.
                        switchCacheFile(filename, true);
                        if(filename.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if("com.sampledev.LilyAlanWalker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FILENAME");
                if(filename != null&&filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.sampledev.LilyAlanWalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FILENAME");
                // For a merge request, the missing file is remembered in preferences so that
                // requestLoad does not ask for it again. A plain load reports an error only if it
                // is the load in flight.
                if(intent.getBooleanExtra("com.sampledev.LilyAlanWalker.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null&&filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if("com.sampledev.LilyAlanWalker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FILENAME");
                // Errors from merge requests are dropped without a broadcast.
                if(!intent.getBooleanExtra("com.sampledev.LilyAlanWalker.extra.MERGE_AND_DELETE", false)
                    &&filename != null&&filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * A null map removes the name's entry, so the same method both registers and unregisters. An
     * empty name is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if(filename == null||filename.length() == 0)
            return;
        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps != null) {
            if(map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current map. The
     * request is skipped for the current file and for any name marked missing by markNotFound,
     * whose flag is stored under notfound_ plus the name, e.g. notfound_old.cache. An empty name
     * does nothing, and the name must not be null because its length is read first.
     */
    public void requestLoad(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE
                );
                if(prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if(!notFound&&!filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILENAME", filename);
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename the current file. When no map is registered for it, a fresh empty map becomes
     * current and is registered, and a load is started to fill it. Otherwise the registered map
     * takes over and, if mergeResult is true, absorbs the entries of the map that was in use.
     * currentFile is updated on both paths, so the loader receiver's LOADED check against
     * currentFile passes for the load started here.
     */
    private void switchCacheFile(String filename, boolean mergeResult) {
        final AudioCacheMap map = findMap(filename);
        if(map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheMapListener;
            registerMap(filename, cacheMap);
            startLoading(filename);
        } else {
            // Reattaching both listeners sends the adopted map's deletes and status changes
            // through this service's broadcasts.
            map.deleteListener = mapListener;
            map.statusListener = cacheMapListener;
            if(mergeResult) {
                if(cacheMap != null&&map != cacheMap)
                    map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one. Each reply names the source URI in KEY and ends a tracked
     * download if that URI is still queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.sampledev.LilyAlanWalker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.KEY");
                if(key != null&&key.length() > 0) {
                    final String path = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.PATH");
                    if(intent.getBooleanExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so a failed autoplay does
                                // not stop the bookkeeping below.
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if(isQueued(key)) {
                        if(queuedFiles != null) {
                            queuedFiles.remove(key);
                            if(queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads active, the counter drops from 2 to 1 and
                        // nothing else happens. The next end drops it to 0, which saves the map if
                        // it changed and removes the foreground notification.
                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not queued is still announced, so listeners learn the
                        // file's path.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.sampledev.LilyAlanWalker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies only release the queue slot and the counter. No
                // broadcast is sent for them here.
                final String key = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.KEY");
                if(key != null&&key.length() > 0) {
                    if(isQueued(key)) {
                        if(queuedFiles != null) {
                            queuedFiles.remove(key);
                            if(queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.sampledev.LilyAlanWalker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.KEY");
                if(key != null&&key.length() > 0) {
                    if(isQueued(key)) {
                        if(queuedFiles != null) {
                            queuedFiles.remove(key);
                            if(queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the service to another cache file. The first switch, while currentFile is empty,
     * merges the existing entries into the target. Later switches first register and save the
     * current map under its own name, then switch without merging, so each file keeps its own
     * entries. A null cacheMap skips the save and switches without merging. filename must not be
     * null.
     */
    public void changeCacheFile(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFile))
                    return;
                if(currentFile == null||currentFile.length() <= 0) {
                    switchCacheFile(filename, true);
                    return;
                }
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchCacheFile(filename, false);
        }
    }

    /**
     * Handles replies from AudioCacheSaver and ignores any reply whose name is not savingFile.
     * Every outcome clears savingFile so the next save can start, then loads a pending name that
     * was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.sampledev.LilyAlanWalker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FILENAME");
                if(filename != null&&filename.equals(savingFile)) {
                    // Stamping the save time keeps isChangedSinceSave false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if(pendingFile != null&&pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.sampledev.LilyAlanWalker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FILENAME");
                if(filename != null&&filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(pendingFile != null&&pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.sampledev.LilyAlanWalker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FILENAME");
                if(filename != null&&filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if(pendingFile != null&&pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Both times start at 0, so this is false until something changes. Example: a change at 5000
     * ms after a save at 4000 ms gives true, and a save at 6000 ms makes it false again.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles FileDownloader broadcasts. A reply counts as current when its AUDIO_CACHE_FILENAME
     * equals currentFile. Otherwise it is still applied if the current map has an entry for the
     * URI. The actions are tested in separate if statements, but an intent has one action, so at
     * most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.AUDIO_CACHE_FILENAME");
            final boolean current = filename != null&&filename.equals(currentFile);
            if("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromuri = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI");
                if(fromuri != null&&fromuri.length() > 0) {
                    if(current||cacheMap.hasEntry(fromuri)) {
                        final String path = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.TO_PATH");
                        cacheMap.setState(fromuri, CacheItem.CacheState.DOWNLOADING);
                        // The set ignores a URI that startDownload has already added.
                        addQueued(fromuri);
                        broadcastDownloading(fromuri, path);
                    }
                }
            }

            if("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromuri = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI");
                if(fromuri != null&&fromuri.length() > 0) {
                    if(current||cacheMap.hasEntry(fromuri)) {
                        final String path = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the current map.
                        cacheMap.setPinned(fromuri, true);
                        cacheMap.setState(fromuri, CacheItem.CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether to decrement is decided before the URI is removed, because
                        // removing it would make isQueued false.
                        final boolean dequeue = current||isQueued(fromuri);
                        if(queuedFiles != null) {
                            queuedFiles.remove(fromuri);
                            if(queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        broadcastDownloaded(fromuri, path);
                        if(dequeue) {
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater
                    // with all the original extras plus the file name, key and path, so that
                    // file's map can record it. The updater's SAVED reply is then handled by
                    // AudioCacheUpdaterReceiver. When the current map also has an entry for the
                    // URI, both this hand-off and the update above happen.
                    if(!current) {
                        final String path = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.TO_PATH");
                        if(filename != null&&!filename.isEmpty()&&
                            fromuri != null&&!fromuri.isEmpty()&&
                            path != null&&!path.isEmpty()
                        ) {
                            Intent update = new Intent("com.sampledev.LilyAlanWalker.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class
                            );
                            if(intent != null)
                                update.putExtras(intent.getExtras());
                            update.putExtra("com.sampledev.LilyAlanWalker.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.sampledev.LilyAlanWalker.extra.KEY", fromuri);
                            update.putExtra("com.sampledev.LilyAlanWalker.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }

            // Progress updates reuse the download notification id, so they replace the foreground
            // notification instead of adding a new one.
            if("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromuri = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI");
                if(fromuri != null&&fromuri.length() > 0) {
                    if(current||cacheMap.hasEntry(fromuri)) {
                        final long progressBytes = intent.getLongExtra("com.sampledev.LilyAlanWalker.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.sampledev.LilyAlanWalker.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.TO_PATH");
                        String fileName = "";
                        // The notification text shows only the last path segment, split on '/' or
                        // else on '\\'. Example: /data/cache/track.mp3 gives track.mp3, and a path
                        // without separators is shown whole.
                        if(filePath != null) {
                            int cut = filePath.lastIndexOf('/');
                            if(cut < 0)
                                cut = filePath.lastIndexOf('\\');
                            if(cut >= 0)
                                fileName = filePath.substring(cut+1);
                            else
                                fileName = filePath;
                        }
                        // setProgress takes int values, so the long byte counts are cast.
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        notificationManager.notify((int) R.id.audio_download_notification, notification);
                    }
                }
            }

            // Cancel and error set the item's state, but they release the queue slot and the
            // counter only when the download was current or still queued.
            if("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromuri = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI");
                if(fromuri != null&&fromuri.length() > 0) {
                    if(current||cacheMap.hasEntry(fromuri)) {
                        cacheMap.setState(fromuri, CacheItem.CacheState.CANCELLED);
                        if(current||isQueued(fromuri)) {
                            if(queuedFiles != null) {
                                queuedFiles.remove(fromuri);
                                if(queuedFiles.isEmpty())
                                    queuedFiles = null;
                            }
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.sampledev.LilyAlanWalker.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromuri = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI");
                if(fromuri != null&&fromuri.length() > 0) {
                    if(current||cacheMap.hasEntry(fromuri)) {
                        cacheMap.setState(fromuri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.ERROR_MESSAGE");
                        // A specific ERROR_MESSAGE is passed on with the URI. Otherwise a generic
                        // error with an empty FILE is sent.
                        if(message != null&&message.length() > 0)
                            broadcastErrorMessage(fromuri, message);
                        else
                            broadcastError();
                        if(current||isQueued(fromuri)) {
                            if(queuedFiles != null) {
                                queuedFiles.remove(fromuri);
                                if(queuedFiles.isEmpty())
                                    queuedFiles = null;
                            }
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use, because it is reset to null whenever it empties.
     */
    private void addQueued(String fromuri) {
        if(queuedFiles == null)
            queuedFiles = new ArraySet<String>();
        queuedFiles.add(fromuri);
    }

    final boolean isQueued(String fromuri) {
        return queuedFiles != null&&fromuri != null&&queuedFiles.contains(fromuri);
    }

    /**
     * Starts a download with no overwrite and no autoplay, and returns startDownload's result.
     */
    public boolean queueDownload(String fromuri) {
        return startDownload(fromuri, false, false, null);
    }

    /**
     * Built once and reused for the foreground notification and for each progress update.
     * setOnlyAlertOnce stops repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A URI that is already queued returns true without being counted again. Otherwise the counter
     * rises and the service goes foreground when the download is started. The method returns false
     * when the URI is null or empty, there is no map, or there is no network.
     */
    public boolean startDownload(String fromuri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if(isQueued(fromuri))
            return true;
        if(cacheMap != null&&fromuri != null&&fromuri.length() > 0) {
            // Unless overwrite is set, a file already on disk short-circuits the download: the
            // item becomes READY and ALREADY_IN_CACHE is broadcast instead. A map entry whose file
            // has gone falls through to a fresh download.
            if(!overwrite&&cacheMap.hasFile(fromuri)) {
                final String path = cacheMap.getPath(fromuri);
                if(new File(path).exists()) {
                    cacheMap.setState(fromuri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromuri, path);
                    return true;
                }
            }
            if(NetworkState.isAvailable()) {
                cacheMap.setState(fromuri, CacheItem.CacheState.QUEUED);
                // The directory is created if it is missing. A new path is generated and stored,
                // so replies and getPath agree on where the file goes.
                final File cacheDir = new File(cacheMap.getDirectory());
                if(!cacheDir.exists())
                    cacheDir.mkdirs();
                String path = cacheMap.makePath(fromuri);
                cacheMap.setPath(fromuri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI", fromuri);
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.TO_PATH", cacheMap.getPath(fromuri));
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY", autoPlay);
                // The current file name travels with the request. FileDownloaderReceiver reads it
                // back from each reply to tell current downloads from downloads for another cache
                // file.
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoPlayIntent != null)
                    intent.putExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader is always sent OVERWRITE false. The overwrite argument only
                // decides whether the existing-file check above is skipped.
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                // Responses typed text/html are listed as unacceptable.
                intent.putStringArrayListExtra("com.sampledev.LilyAlanWalker.extra.UNACCEPTABLE_MIME_TYPES", list);
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // startForeground shows the shared download notification, which stays until the
                // counter returns to 0.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addQueued(fromuri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request. The state change and counter
     * release happen later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fromuri) {
        if(cacheMap != null&&fromuri != null&&fromuri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromuri);
            if(state == CacheItem.CacheState.QUEUED||
                state == CacheItem.CacheState.DOWNLOADING
            ) {
                Intent intent = new Intent("com.sampledev.LilyAlanWalker.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class
                );
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI", fromuri);
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.sampledev.LilyAlanWalker.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file for a URI and resets its item to unpinned READY. It returns true as
     * soon as the map has a file for the URI, before the asynchronous delete finishes, and the
     * outcome arrives as a DELETED or ERROR broadcast. It returns false when there is no map, the
     * URI is null or empty, there is no network, or no file is recorded.
     */
    public boolean deleteCached(String fromuri) {
        if(cacheMap != null&&fromuri != null&&fromuri.length() > 0&&NetworkState.isAvailable()) {
            if(cacheMap.hasFile(fromuri)) {
                final String path = cacheMap.getPath(fromuri);
                if(path != null&&path.length() > 0) {
                    if(new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if(success) {
                                    cacheMap.setPinned(fromuri, false);
                                    cacheMap.setState(fromuri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromuri, path);
                                } else {
                                    broadcastErrorMessage(
                                        fromuri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // When the recorded file is already gone, the item is reset at once
                        // without a broadcast.
                        cacheMap.setPinned(fromuri, false);
                        cacheMap.setState(fromuri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Without a map, returns CacheItem.empty() instead of null.
     */
    public CacheItem getCacheItem(String fromuri) {
        if(cacheMap != null)
            return cacheMap.getItem(fromuri);
        return CacheItem.empty();
    }

    public boolean hasEntry(String fromuri) {
        if(cacheMap != null)
            return cacheMap.hasEntry(fromuri);
        return false;
    }

    public boolean hasCachedFile(String fromuri) {
        if(cacheMap != null)
            return cacheMap.hasFile(fromuri);
        return false;
    }

    public void setPinned(String fromuri, boolean pinned) {
        if(cacheMap != null)
            cacheMap.setPinned(fromuri, pinned);
    }

    public void setProgress2(String fromuri, int progress) {
        if(cacheMap != null)
            cacheMap.setProgress(fromuri, progress);
    }

    public void setStatus(String fromuri, CacheItem.CacheState status) {
        if(cacheMap != null)
            cacheMap.setState(fromuri, status);
    }

    /**
     * Returns an empty string when there is no map.
     */
    public String getPath(String fromuri) {
        if(cacheMap != null)
            return cacheMap.getPath(fromuri);
        return "";
    }

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is declared before
     * cacheMap, so it is already set when the cacheMap initializer passes it in.
     */
    private final AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fromuri, String path, boolean success) {
            if(success) {
                broadcastDeleted(fromuri, path);
            } else {
                broadcastErrorMessage(fromuri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change reported by the current map marks it changed for isChangedSinceSave. The
     * change is rebroadcast as STATUS_CHANGE before the optional external listener sees it.
     */
    private final AudioCacheApi.StatusListener cacheMapListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if(listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

	@Override
	public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, through which clients call
        // the AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late reply changes state during teardown.
        // Clearing savingFile before saveIfChanged lets the final save start even if an earlier
        // save was in flight. The map loses its listeners and the field is cleared, but any map in
        // the static registry stays there.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * These methods send this service's results under its own action names, each with the default
     * category and the URI or file name as extras. Clients therefore listen for one set of actions
     * whichever worker produced the result.
     */
    final void broadcastDownloading(String fromuri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI", fromuri);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromuri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI", fromuri);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromuri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI", fromuri);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the state as its enum name, e.g. DOWNLOADED, under STATUS, and the URI under FILE.
     */
    final void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.STATUS", status.name());
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromuri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI", fromuri);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The three error variants share one action and differ only in the FILE and ERROR_MESSAGE
     * extras. This one sends an empty FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.LilyAlanWalker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sampledev.LilyAlanWalker.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in the service's private preferences that a cache file should not be requested
     * again. apply writes the flag asynchronously. The method is static, so it needs only a
     * Context.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null||filename.length() == 0)
            return;
        final SharedPreferences prefs = context.getSharedPreferences(
            AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if(prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Merges the current entries into the map loaded from the given file, uses that map
     * as the current cache and deletes the file.
     */
    private boolean mergeCacheFile(String filename) {
        // The current file is never merged into itself. The merge works only if a map is
        // registered under the loaded name; otherwise it returns false and nothing is broadcast.
        if(filename != null&&filename.length() > 0&&!filename.equals(currentFile)) {
            final AudioCacheMap map = findMap(filename);
            if(map != null) {
                map.deleteListener = mapListener;
                map.statusListener = cacheMapListener;
                if(map != cacheMap&&cacheMap != null)
                    map.merge(cacheMap);
                cacheMap = map;
                // The merged map is registered under currentFile, so a later save of the current
                // file writes the merged entries.
                registerMap(currentFile, cacheMap);
                // getFileStreamPath resolves the name in the app's private files directory. The
                // delete runs asynchronously and its result is not used.
                final File file = getFileStreamPath(filename);
                final String absolutePath = file.getAbsolutePath();
                if(file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // the result is not used
                        }
                    }).execute(absolutePath);
                }
                // Marking the name missing and dropping its registry entry stop requestLoad and
                // findMap from returning to a file that has been merged away.
                markNotFound(this, filename);
                if(cacheMaps != null)
                    cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }
}
