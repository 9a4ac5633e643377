/*
 * Opens every launcher activity of this package in turn and hands each to show. show lays the
 * window out at a fixed phone size, prints the title, the visible rows and the playback controls,
 * then draws the window into a bitmap and writes it as a PNG. The order of steps matters: measure
 * and layout come first, so the row children exist and the drawing has real sizes.
 */
package com.lannetra.LilyAlanWalker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: opens each launcher screen the manifest declares, lets its
 * services and broadcasts run, prints what the screen shows and saves it as target/<Screen>.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

   @Test
   public void start() throws Exception {
      AppHost host = new AppHost();
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
         .setPackage(host.app.getPackageName());
      // Only activities of this package with a MAIN and LAUNCHER filter are opened, each with a
      // new controller from the same host.
      for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
         @SuppressWarnings("unchecked")
         Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
         Activity activity = host.open(screen).get();
         show(activity);
      }
   }

   static void show(Activity activity) throws Exception {
      View decor = activity.getWindow().getDecorView();
      // 720 by 1280 pixels is the configured 360dp by 640dp at xhdpi, where one dp is two pixels.
      decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
         View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
      decor.layout(0, 0, 720, 1280);
      System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
      RecyclerView rows = activity.findViewById(R.id.recycler);
      // Counts child views, so only the rows laid out within the 1280-pixel height are printed,
      // not the whole list.
      for (int i = 0; i < rows.getChildCount(); i++) {
         System.out.println("  row " + i + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
      }
      System.out.println("  controls: " + text(activity, R.id.track_title) + " " + text(activity, R.id.time_current)
         + " / " + text(activity, R.id.time_total)
         + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : " [play]"));
      Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
      // Written under target with a relative path, so the test must run from the module root,
      // where that folder exists.
      File png = new File("target", activity.getClass().getSimpleName() + ".png");
      try (FileOutputStream out = new FileOutputStream(png)) {
         // PNG is lossless, so the quality of 100 has no effect on the output.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("  saved " + png.getPath());
   }

   private static String text(Activity activity, int id) {
      // String.valueOf turns a null text into "null" instead of throwing.
      return String.valueOf(((TextView) activity.findViewById(id)).getText());
   }
}
