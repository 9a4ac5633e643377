/*
 * Drives one MediaPlayer on the main thread. A PLAY may name a playlist the service does not hold.
 * The service then sends that playlist's load intent, records what to play, and plays once a
 * manager hands the loaded playlist over. playTrack releases the old player, makes a new one and
 * prepares it asynchronously. onPrepared starts it, onCompletion moves on, and onError or any
 * opening exception ends in fail. setState keeps state, the playlist's playerState and the
 * STATE_CHANGED broadcast in step.
 */
package com.lannetra.LilyAlanWalker;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. Bound for its state, started with the PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS actions; every change is broadcast over LocalBroadcastManager.
 * A finished track moves on by the playlist's repeat and shuffle rules.
 */
public class AudioService extends Service
   implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

   public enum PlayerState { Stopped, Preparing, Playing, Paused }

   static final String PREFIX = "com.sampledev.LilyAlanWalker.";
   static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
   static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
   static final String ACTION_STOP = PREFIX + "audio.action.STOP";
   static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
   static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

   static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
   static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
   static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
   static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
   static final String EXTRA_STATE = PREFIX + "extra.STATE";
   static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
   static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
   static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

   static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
   static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
   static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
   static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
   static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

   /** The audio cache file both screens make current. */
   static final String CACHE_FILE = "audio_cache.dat";

   /** The created service, which the managers' notifications reach; null while none runs. */
   private static AudioService running;

   /** Echoed as the PLAYER_TYPE extra of the state broadcasts. */
   public int playerType;

   private Playlist playlist;
   private PlayerState state = PlayerState.Stopped;
   private AudioItem currentItem;
   private boolean autoPlay;
   /**
    * True while the player reads a remote uri directly rather than an asset or a cached file;
    * isStreaming also requires Playing.
    */
   private boolean streaming;
   /** A PLAY that waits for its playlist to load: the playlist's id and the track to play. */
   private String waitingPlaylistId;
   /**
    * Read only when the waiting playlist arrives; -1 there makes playTrack refuse the index, and
    * nothing plays.
    */
   private int waitingTrackIndex;
   private MediaPlayer player;
   private LocalBroadcastManager broadcaster;

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
      running = this;
   }

   @Override
   public void onDestroy() {
      releasePlayer();
      if (running == this) {
         running = null;
      }
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         // An absent extra keeps the previous type, so only requests that name a player type
         // change it.
         playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
         String action = intent.getAction();
         if (ACTION_PLAY.equals(action)) {
            play(intent);
         } else if (ACTION_PAUSE.equals(action)) {
            pause();
         } else if (ACTION_STOP.equals(action)) {
            stop();
         } else if (ACTION_NEXT.equals(action)) {
            // NEXT or PREVIOUS without a playlist passes false, so move does nothing.
            move(playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL));
         } else if (ACTION_PREVIOUS.equals(action)) {
            move(playlist != null && playlist.movePrevious());
         }
      }
      // A service killed by the system while running is not restarted by it.
      return START_NOT_STICKY;
   }

   /** The managers call this on their worker threads with a playlist they loaded. */
   public static void notifyPlaylistLoaded(Playlist playlist) {
      handOver(playlist);
   }

   /** The managers call this on their worker threads with a playlist they expanded. */
   public static void notifyPlaylistExpanded(Playlist playlist) {
      handOver(playlist);
   }

   private static void handOver(final Playlist playlist) {
      if (playlist == null) {
         return;
      }
      // Posted to the main looper so playlistArrived runs on the same thread as the MediaPlayer
      // callbacks and start commands; a playlist that arrives while no service runs is dropped.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            if (running != null) {
               running.playlistArrived(playlist);
            }
         }
      });
   }

   /**
    * Plays the track a waiting PLAY asked for once its playlist arrives, or swaps in the new copy
    * of the playlist the service holds, keeping the current track and the player state.
    */
   private void playlistArrived(Playlist arrived) {
      // autoPlay must still be set, so setAutoPlay(false) or a failed load intent cancels the
      // waiting play.
      if (autoPlay && arrived.id != null && arrived.id.equals(waitingPlaylistId)) {
         autoPlay = false;
         waitingPlaylistId = null;
         setPlaylist(arrived);
         playTrack(waitingTrackIndex);
      } else if (arrived != playlist && arrived.isSamePlaylist(playlist)) {
         Playlist.beginSync();
         // The current track is found by uri in the new copy: a track at index 4 that moved to 2
         // becomes index 2. Without a current item, the old copy's index is used.
         int index = currentItem != null ? arrived.indexOfUri(currentItem.uri) : playlist.getCurrentIndex();
         // An index the new copy does not hold leaves the copy's own current index.
         if (arrived.isValidIndex(index)) {
            arrived.setCurrentIndex(index);
         }
         arrived.playerState = state;
         // Assigned directly, not through setPlaylist, so the old copy keeps its playerState while
         // the new one gets the service's state.
         playlist = arrived;
      }
   }

   private void play(Intent intent) {
      // -1 when absent; the isValidIndex check below turns that into the playlist's next track.
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      // A null playlist id means the playlist held here.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
         // Not the playlist held here: have it loaded and play once notifyPlaylistLoaded hands it on.
         waitingPlaylistId = playlistId;
         waitingTrackIndex = index;
         autoPlay = true;
         PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
         if (loadIntent != null) {
            try {
               loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
               // Clearing autoPlay means a later arrival of that playlist is not played.
               autoPlay = false;
            }
         }
         return;
      }
      if (playlist == null) {
         return;
      }
      if (!playlist.isValidIndex(index)) {
         // E.g. index -1 with current track 2 moves to whichever track the MANUAL rules pick after
         // 2; if there is no track to move to, the request ends.
         if (!playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
            return;
         }
         index = playlist.getCurrentIndex();
      }
      // Resuming the paused track keeps its position instead of preparing it again from the start.
      if (isPaused() && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
         playlist.setCurrentIndex(index);
         player.start();
         setState(PlayerState.Playing);
      } else {
         playTrack(index);
      }
   }

   /** After NEXT or PREVIOUS: plays the new current track, or only shows it while stopped. */
   private void move(boolean moved) {
      if (!moved) {
         return;
      }
      if (isStopped()) {
         // Sending Stopped again lets listeners show the new current track without playing it.
         setState(PlayerState.Stopped);
      } else {
         playTrack(playlist.getCurrentIndex());
      }
   }

   /** Opens the playlist's track at index and plays it once the player is prepared. */
   private void playTrack(int index) {
      // An invalid index changes nothing, so the current player keeps going.
      if (playlist == null || !playlist.isValidIndex(index)) {
         return;
      }
      // The old player is released before the new one is made, so at most one player exists.
      releasePlayer();
      playlist.setCurrentIndex(index);
      currentItem = playlist.getItem(index);
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      // Preparing is set before the broadcasts, so listeners of NOW_PLAYING_TEXT and TRACK_CHANGED
      // already see the new state.
      setState(PlayerState.Preparing);
      broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
      broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
      try {
         openSource(currentItem);
         // prepareAsync returns at once and onPrepared starts playback; any exception while
         // opening or preparing ends in fail, which releases this player.
         player.prepareAsync();
      } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
         fail();
      }
   }

   /** An asset under the playlist's audio folder, the cached file of the uri, or the uri itself. */
   private void openSource(AudioItem item) throws IOException {
      streaming = false;
      if (item.isAsset()) {
         // Asset uris are relative to the playlist's audio folder and are joined to it by
         // Playlist.assetPath.
         AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.audioFolder, item.uri));
         try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         } finally {
            // The descriptor is closed even when setDataSource throws; closing it once
            // setDataSource has returned does not stop the player.
            afd.close();
         }
         return;
      }
      AudioCacheMap map = AudioCacheService.findMap(CACHE_FILE);
      // Only the map of CACHE_FILE is consulted for a cached copy.
      if (map != null && map.hasFile(item.uri)) {
         String path = map.getPath(item.uri);
         // A record may name a file that was deleted; the uri is then played as if it had no
         // cached copy.
         if (path != null && new File(path).exists()) {
            player.setDataSource(path);
            return;
         }
      }
      // A uri that is not http or https is opened with streaming left false.
      streaming = item.isRemote();
      player.setDataSource(item.uri);
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      // A callback from a released player, or one arriving after the state left Preparing, is
      // ignored.
      if (mp == player && state == PlayerState.Preparing) {
         mp.start();
         setState(PlayerState.Playing);
      }
   }

   @Override
   public void onCompletion(MediaPlayer mp) {
      if (mp != player) {
         return;
      }
      // COMPLETED lets the playlist apply its repeat and shuffle rules; with no next track, the
      // service stops and ends its started state.
      if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.COMPLETED)) {
         playTrack(playlist.getCurrentIndex());
      } else {
         stop();
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      if (mp == player) {
         fail();
      }
      // true marks the error as handled, so MediaPlayer does not also call onCompletion, which
      // would move on to the next track.
      return true;
   }

   /** The current track could not be played: stopped, then the ERROR broadcast names it. */
   private void fail() {
      // The title is taken before currentItem is cleared, for the ERROR message.
      String title = currentItem != null ? currentItem.title : "";
      releasePlayer();
      currentItem = null;
      // Unlike stop, fail does not call stopSelf, so the service keeps running after a failure.
      setState(PlayerState.Stopped);
      broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
   }

   private void pause() {
      // A PAUSE while preparing, paused or stopped does nothing.
      if (isPlaying()) {
         player.pause();
         setState(PlayerState.Paused);
      }
   }

   private void stop() {
      releasePlayer();
      currentItem = null;
      setState(PlayerState.Stopped);
      // stopSelf ends the started state; a client still bound keeps the service alive until it
      // unbinds.
      stopSelf();
   }

   private void releasePlayer() {
      if (player != null) {
         player.release();
         player = null;
      }
   }

   private void setState(PlayerState newState) {
      state = newState;
      if (playlist != null) {
         // The playlist mirrors the state, so screens that hold the playlist can show it without
         // asking the service.
         playlist.playerState = newState;
      }
      broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
         .putExtra(EXTRA_PLAYER_TYPE, playerType));
   }

   private void broadcast(Intent intent) {
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcaster.sendBroadcast(intent);
   }

   public String getPlayAction() {
      return ACTION_PLAY;
   }

   public String getPauseAction() {
      return ACTION_PAUSE;
   }

   public String getStopAction() {
      return ACTION_STOP;
   }

   public String getNextAction() {
      return ACTION_NEXT;
   }

   public String getPreviousAction() {
      return ACTION_PREVIOUS;
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   /** Another playlist taking over shows the old one stopped; the new one shows the player's state. */
   public void setPlaylist(Playlist playlist) {
      if (this.playlist != null && this.playlist != playlist) {
         // The old playlist is marked Stopped, so a screen still showing it does not show it
         // playing.
         this.playlist.playerState = PlayerState.Stopped;
      }
      this.playlist = playlist;
   }

   public AudioItem getCurrentItem() {
      return currentItem;
   }

   public PlayerState getState() {
      return state;
   }

   public boolean isStopped() {
      return state == PlayerState.Stopped;
   }

   public boolean isPaused() {
      return state == PlayerState.Paused;
   }

   public boolean isPlaying() {
      return state == PlayerState.Playing;
   }

   public boolean isPrepared() {
      return state == PlayerState.Playing || state == PlayerState.Paused;
   }

   public boolean isStreaming() {
      return isPlaying() && streaming;
   }

   /** The position in the current track in milliseconds, -1 when no track is prepared. */
   public int getCurrentPosition() {
      // Playing or Paused always means a player exists, since stop, fail and playTrack set another
      // state whenever they release it.
      return isPrepared() ? player.getCurrentPosition() : -1;
   }

   /** The current track's length in milliseconds, -1 when no track is prepared. */
   public int getDuration() {
      return isPrepared() ? player.getDuration() : -1;
   }

   public String getNowPlayingText() {
      // With no current track, such as after stop or fail, the no_track string is shown.
      return currentItem != null ? currentItem.title : getString(R.string.no_track);
   }

   public void seekTo(int position) {
      if (isPrepared()) {
         // Only a prepared track is sought and announced with POSITION_CHANGED; otherwise the
         // request is dropped.
         player.seekTo(position);
         broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
      }
   }

   public void setAutoPlay(boolean autoPlay) {
      this.autoPlay = autoPlay;
   }

   public Playlist.RepeatMode getRepeatMode() {
      // Without a playlist, repeat reads OFF and setRepeatMode below changes nothing.
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.RepeatMode repeatMode) {
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
   }

   public Playlist.ShuffleMode getShuffleMode() {
      // Without a playlist, shuffle reads SEQUENTIAL.
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }
}
