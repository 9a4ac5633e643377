package android.support.v4.view;

import android.view.MenuItem;

import com.lannetra.LilyAlanWalker.R;

/**
 * Stand-in for a support-library helper that the served support library does not have under this
 * name: it shows and hides the progress spinner in a menu item's place.
 */
public final class g {
   private g() {
   }

   /** Starts the item's progress: a spinner replaces its icon. */
   public static MenuItem b(MenuItem item) {
      return item.setActionView(R.layout.refresh_progress);
   }

   /** Stops the item's progress: its icon comes back. */
   public static MenuItem a(MenuItem item) {
      return item.setActionView(null);
   }
}
