/*
 * Gives every screen the same start. onCreate inflates the layout through the subclass's
 * setContentView, then installs the Toolbar as action bar, with an Up arrow only when
 * isParentReachable says a parent screen exists. onPostCreate runs after the subclass's own
 * onCreate: it hands over the toolbar colour through onToolbarSwatchReady, then queues
 * onDelayedAdLoad on the main thread. Subclasses call the three-argument onCreateOptionsMenu after
 * inflating their menu so its icons take the toolbar's icon colour. ActivityReachabilityChecker
 * answers isParentReachable from the manifest and remembers each answer.
 */
package com.lannetra.LilyAlanWalker;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: lays out the screen, sets up its Toolbar and tells the screen when
 * the toolbar's colours are known and when an ad may be loaded.
 */
public abstract class AndromoActivity extends AppCompatActivity {

   /** Inflates the screen's layout. */
   protected abstract void setContentView();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean getHandleCustomWindowColor();

   protected abstract boolean isDetailActivity();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract String getActivityTitleForAnalytics();

   /** Class names of the screens this one goes Up to. */
   public abstract String[] getParentClassNamesArray();

   /** Whether one of the parent screens exists in this app, so the Up arrow can lead there. */
   protected abstract boolean isParentReachable();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must come before findViewById, which finds nothing in a screen whose layout is not yet
      // inflated.
      setContentView();
      // Screens that return false get no action bar here, and a layout without R.id.toolbar is
      // skipped the same way.
      if (isToolbarEnabled()) {
         Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
         if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
               // false hides the Up arrow, so a screen whose parents are not declared in this app
               // offers no way Up to them.
               actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
         }
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // The screen's own onCreate has inflated its controls by now, so they can take the colours.
      onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
      // The Runnable waits in the main thread's queue until the work now running is done, so an ad
      // load does not hold up the screen's creation; a screen already finishing skips it.
      getWindow().getDecorView().post(new Runnable() {
         @Override
         public void run() {
            if (!isFinishing()) {
               onDelayedAdLoad();
            }
         }
      });
   }

   protected void setToolbarTitle(int titleResId) {
      // The activity's own title is set as well, so it holds even when no action bar was
      // installed.
      setTitle(titleResId);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(titleResId);
      }
   }

   /**
    * backgroundColor is the toolbar's colour, iconColor the colour for icons on it (-1: take it
    * from the toolbar theme).
    */
   protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
   }

   /** Called once the screen is shown, when an ad may be loaded without slowing its start. */
   public void onDelayedAdLoad() {
   }

   /**
    * Finishes the options menu after the screen has inflated it: the icons shown on the toolbar
    * take the toolbar's icon colour, and so do the items of sub-menus when tintSubMenus is set.
    */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintSubMenus) {
      // 0 means the theme sets no toolbar_theme, and then the menu is left untinted.
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         // The colour is read from a context wrapped in the toolbar theme, so icons match the
         // toolbar and not the window's theme.
         int iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId));
         for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            tintIcon(item, iconColor);
            // Only one level of sub-menu is walked; items of deeper sub-menus keep their icons.
            if (tintSubMenus && item.hasSubMenu()) {
               for (int j = 0; j < item.getSubMenu().size(); j++) {
                  tintIcon(item.getSubMenu().getItem(j), iconColor);
               }
            }
         }
      }
      return super.onCreateOptionsMenu(menu);
   }

   private static void tintIcon(MenuItem item, int color) {
      Drawable icon = item.getIcon();
      if (icon != null) {
         // mutate gives this item its own drawable state, so other users of the same icon resource
         // are not tinted too.
         icon = icon.mutate();
         // SRC_IN keeps the icon's shape (its alpha) and paints all of it in the one colour.
         icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
         item.setIcon(icon);
      }
   }

   /**
    * Tells whether a screen's parents are screens of this app. The answer is kept per screen
    * class and theme, since neither the manifest nor the class names change while the app runs.
    */
   public static class ActivityReachabilityChecker {
      private final Map<String, Boolean> answers = new HashMap<>();

      public boolean isReachable(AndromoActivity activity, String theme) {
         // E.g. "com.lannetra.LilyAlanWalker.SomeScreen/dark"; a null theme gives ".../null". One
         // class under two themes gets two separate answers.
         String key = activity.getClass().getName() + "/" + theme;
         Boolean reachable = answers.get(key);
         if (reachable == null) {
            reachable = false;
            // The first parent found in the manifest ends the search; an empty array leaves the
            // answer false.
            for (String name : activity.getParentClassNamesArray()) {
               try {
                  // Throws NameNotFoundException when this app declares no activity of that class
                  // name; the returned info itself is not used.
                  activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                  reachable = true;
                  break;
               } catch (PackageManager.NameNotFoundException e) {
                  // not a screen of this app
               }
            }
            // false is kept too, so a miss is not looked up again.
            answers.put(key, reachable);
         }
         return reachable;
      }
   }
}
