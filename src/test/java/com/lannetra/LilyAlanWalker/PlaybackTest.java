/*
 * Plays the bundled tones through AudioService from the screens and from PLAY intents, and checks
 * what the service and the screen show. Every source opens as a two-second track under AppHost's
 * decoder, and players records each MediaPlayer the app creates, so the last entry is the one
 * playing. tap(), menu() and complete() each end with host.run(), letting the service and the
 * screen exchange their updates before an assert.
 */
package com.lannetra.LilyAlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
   private final AppHost host = new AppHost();
   private final List<ShadowMediaPlayer> players = new ArrayList<>();

   @Before
   public void watchPlayers() {
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
   }

   private static String text(Activity screen, int id) {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   private static boolean shown(Activity screen, int id) {
      return screen.findViewById(id).getVisibility() == View.VISIBLE;
   }

   private static View row(Activity screen, int position) {
      RecyclerView rows = screen.findViewById(R.id.recycler);
      // Measuring and laying out the list binds its view holders; without it,
      // findViewHolderForAdapterPosition has nothing to return.
      rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
         View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
      rows.layout(0, 0, 720, 1280);
      return rows.findViewHolderForAdapterPosition(position).itemView;
   }

   private void tap(View view) {
      view.performClick();
      host.run();
   }

   private void menu(Activity screen, int id) {
      screen.onOptionsItemSelected(new RoboMenuItem(id));
      host.run();
   }

   /** The decoder reaches the end of the current track. */
   private void complete() {
      // Firing the completion listener of the newest player stands for the track reaching its end.
      players.get(players.size() - 1).invokeCompletionListener();
      host.run();
   }

   private AudioService service() {
      return host.service(AudioService.class);
   }

   @Test
   public void aTappedRowPlaysAndTheScreenShowsIt() {
      for (Class<? extends Activity> screenClass : List.of(Audio509898.class, Audio509909.class)) {
         Activity screen = host.open(screenClass).get();
         tap(row(screen, 1));
         assertTrue(shown(screen, R.id.pause));
         assertFalse(shown(screen, R.id.play));
         assertEquals(((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
            .getAdapter()).getItem(1)).title, text(screen, R.id.track_title));
         // Two seconds, the length AppHost's decoder gives every source.
         assertEquals("0:02", text(screen, R.id.time_total));
         assertEquals("Playing", ((TextView) row(screen, 1).findViewById(R.id.row_status)).getText().toString());
         menu(screen, R.id.share);
         // Share starts an activity whose text is built from the shown title.
         assertEquals("Listening to " + text(screen, R.id.track_title),
            shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
      }
   }

   @Test
   public void theControlsDriveThePlayer() {
      Activity screen = host.open(Audio509898.class).get();
      tap(row(screen, 0));
      // 1200 ms of main-looper time shows as 0:01, in whole seconds only.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
      assertEquals("0:01", text(screen, R.id.time_current));

      tap(screen.findViewById(R.id.pause));
      assertTrue(shown(screen, R.id.play));
      int position = service().getCurrentPosition();
      assertTrue(position >= 1200);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

      tap(screen.findViewById(R.id.play));
      assertTrue(shown(screen, R.id.pause));
      assertTrue(service().isPlaying());
      // Resuming reuses the first player instead of opening the track again.
      assertEquals(1, players.size());
      assertTrue(service().getCurrentPosition() >= position);

      SeekBar seekBar = screen.findViewById(R.id.seekbar);
      // fromUser true makes the change count as a drag by the user, which seeks to 1500 ms.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
      host.run();
      assertTrue(service().getCurrentPosition() >= 1500);

      tap(screen.findViewById(R.id.next));
      // In Audio509898's list, row 0 is followed by Evening Tone.
      assertEquals("Evening Tone", text(screen, R.id.track_title));

      menu(screen, R.id.stop);
      assertTrue(shown(screen, R.id.play));
      assertEquals("", text(screen, R.id.track_title));
      assertEquals("0:00", text(screen, R.id.time_current));
      assertTrue(service().isStopped());
   }

   @Test
   public void aFinishedTrackMovesOnByTheRepeatMode() {
      Audio509898 screen = host.open(Audio509898.class).get();
      tap(row(screen, 0));
      complete();
      assertEquals("Evening Tone", service().getCurrentItem().title);
      // Row 2 is the last track, so under the repeat mode in effect its end stops the service.
      tap(row(screen, 2));
      complete();
      assertTrue(service().isStopped());

      menu(screen, R.id.repeat_mode_single);
      tap(row(screen, 2));
      int opened = players.size();
      // Repeating a single track opens a new player for the same track.
      complete();
      assertEquals(opened + 1, players.size());
      assertEquals("Night Tone", service().getCurrentItem().title);
      assertTrue(service().isPlaying());

      // The indicator moves from single to all, so the last track's end wraps to Morning Tone, the
      // first.
      tap(screen.findViewById(R.id.indicator_repeat));
      assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
      complete();
      assertEquals("Morning Tone", service().getCurrentItem().title);
      assertTrue(service().isPlaying());
   }

   /** The PLAY the download-and-play PendingIntent sends for Audio509909's playlist. */
   private Intent playFor509909(int track) {
      // The PendingIntent wraps the manager's load intent for the saved playlist file, giving the
      // service a way to load a list it does not hold.
      return new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
         .putExtra(AudioService.EXTRA_TRACK_INDEX, track)
         .putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio509909.class.getName())
         .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1,
            Audio509909_PlaylistManager.createLoadIntent(host.app, "Audio509909_playlist.json"), 0));
   }

   @Test
   public void aPlayForAPlaylistNotLoadedPlaysOnceItIsLoaded() {
      ActivityController<Audio509909> first = host.open(Audio509909.class);
      // Opening and closing the screen, then destroying the service, leaves a service that holds
      // no playlist.
      first.pause().stop().destroy();
      host.run();
      host.destroy(AudioService.class);

      // A screen taking over the service cancels the waiting play.
      service().onStartCommand(playFor509909(1), 0, 1);
      service().setAutoPlay(false);
      host.run();
      assertTrue(service().isStopped());

      // The same PLAY, sent normally, loads the playlist and plays index 1.
      host.app.startService(playFor509909(1));
      host.run();
      assertTrue(service().isPlaying());
      assertEquals("Falling Tone", service().getCurrentItem().title);
   }

   @Test
   public void aPlayWaitingForAPlaylistNotSavedYetPlaysOnceTheScreenExpandsIt() {
      // No playlist has been saved yet, so the play waits and the service stays stopped.
      host.app.startService(playFor509909(2));
      host.run();
      assertTrue(service().isStopped());

      Activity screen = host.open(Audio509909.class).get();
      // Opening the screen supplies the list, and the waiting play starts index 2 without a tap.
      assertEquals("Closing Tone", service().getCurrentItem().title);
      assertEquals("Closing Tone", text(screen, R.id.track_title));
      assertTrue(shown(screen, R.id.pause));
   }

   @Test
   public void aTrackThatCannotBeOpenedShowsTheErrorAsTitle() {
      // No media info makes every source fail to open.
      ShadowMediaPlayer.setMediaInfoProvider(source -> null);
      Activity screen = host.open(Audio509898.class).get();
      tap(row(screen, 0));
      assertEquals("Unable to play Morning Tone", text(screen, R.id.track_title));
      assertTrue(shown(screen, R.id.play));
      assertTrue(service().isStopped());
   }

   @Test
   public void anAutoPlayTrackPlaysOnceTheServiceIsBound() {
      // AutoPlayTrack asks the screen to play index 2, which happens once its service is bound.
      Intent intent = new Intent(host.app, Audio509898.class).putExtra("AutoPlayTrack", 2);
      Activity screen = host.open(Audio509898.class, intent).get();
      assertEquals("Night Tone", text(screen, R.id.track_title));
      assertTrue(service().isPlaying());
   }
}
