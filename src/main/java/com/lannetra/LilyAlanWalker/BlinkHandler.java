/*
 * Each tick runs the task and reposts itself only while running is true; stop() clears the flag
 * and removes any pending tick, so the task runs no more.
 */
package com.lannetra.LilyAlanWalker;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop().
 */
public class BlinkHandler {
   private static final long INTERVAL_MS = 500;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable task;
   private boolean running;

   private final Runnable tick = new Runnable() {
      @Override
      public void run() {
         if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
         }
      }
   };

   public BlinkHandler(Runnable task) {
      this.task = task;
   }

   public void start() {
      // The guard keeps a repeated start() from posting a second tick, which would run the task
      // twice per interval.
      if (!running) {
         running = true;
         handler.postDelayed(tick, INTERVAL_MS);
      }
   }

   public void stop() {
      running = false;
      handler.removeCallbacks(tick);
   }
}
