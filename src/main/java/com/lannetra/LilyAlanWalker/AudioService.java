package com.lannetra.LilyAlanWalker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. Bound for its state, started with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions. TODO issue 3: playback.
 */
public class AudioService extends Service {

   public enum PlayerState { Stopped, Preparing, Playing, Paused }

   static final String PREFIX = "com.sampledev.LilyAlanWalker.";
   static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
   static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
   static final String ACTION_STOP = PREFIX + "audio.action.STOP";
   static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
   static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

   /** Echoed as the PLAYER_TYPE extra of the state broadcasts. */
   public int playerType;

   private Playlist playlist;
   private PlayerState state = PlayerState.Stopped;
   private AudioItem currentItem;
   private boolean autoPlay;

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(this);
   }

   public static void notifyPlaylistLoaded(Playlist playlist) {
   }

   public static void notifyPlaylistExpanded(Playlist playlist) {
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

   public void setPlaylist(Playlist playlist) {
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
      return isPlaying() && currentItem != null && currentItem.isRemote();
   }

   public int getCurrentPosition() {
      return -1;
   }

   public int getDuration() {
      return -1;
   }

   public String getNowPlayingText() {
      return currentItem != null ? currentItem.title : getString(R.string.no_track);
   }

   public void seekTo(int position) {
   }

   public void setAutoPlay(boolean autoPlay) {
      this.autoPlay = autoPlay;
   }

   public Playlist.RepeatMode getRepeatMode() {
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.RepeatMode repeatMode) {
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
   }

   public Playlist.ShuffleMode getShuffleMode() {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }
}
