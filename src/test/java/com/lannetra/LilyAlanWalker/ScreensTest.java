/*
 * Checks what the two screens list. Audio509898 takes its tracks straight from the arrays.
 * Audio509909 expands them on its first start and saves a file, and later starts show what that
 * file holds. titles reads the titles from a screen's RecyclerView adapter. Other tests use it
 * too.
 */
package com.lannetra.LilyAlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

   static List<String> titles(Activity activity) {
      // Reads from the adapter and not from the row views, so rows not laid out are counted too.
      PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
      List<String> titles = new ArrayList<>();
      // A screen with no adapter set yet answers an empty list instead of failing.
      for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
         titles.add(((AudioItem) adapter.getItem(i)).title);
      }
      return titles;
   }

   @Test
   public void audio509898ListsItsTracksFromTheArrays() {
      Activity activity = new AppHost().open(Audio509898.class).get();
      assertEquals("Lily Alan Walker Songs", activity.getTitle().toString());
      assertEquals(List.of("Morning Tone", "Evening Tone", "Night Tone"), titles(activity));
   }

   @Test
   public void audio509909ExpandsOnTheFirstStartAndLoadsTheSavedFileNext() throws Exception {
      AppHost host = new AppHost();
      ActivityController<Audio509909> first = host.open(Audio509909.class);
      assertEquals(List.of("Rising Tone", "Falling Tone", "Closing Tone"), titles(first.get()));
      assertTrue(host.app.getFileStreamPath("Audio509909_playlist.json").exists());
      // Closing the screen and running the host lets the manager's save finish before the file is
      // edited.
      first.pause().stop().destroy();
      host.run();

      // The next start shows what the saved file holds, not the arrays.
      File saved = host.app.getFileStreamPath("Audio509909_playlist.json");
      Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("Rising Tone", "Saved Tone"));
      Activity second = host.open(Audio509909.class).get();
      assertEquals(List.of("Saved Tone", "Falling Tone", "Closing Tone"), titles(second));
   }
}
