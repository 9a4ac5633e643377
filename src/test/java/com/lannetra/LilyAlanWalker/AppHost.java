/*
 * Each test builds a fresh host: the constructor clears static state left by an earlier test,
 * installs a fake decoder and binds the two audio services. service() creates at most one instance
 * per class, and bindService, deliver() and the tests all reach that same instance through it
 * until destroy() drops it. runUntil() repeatedly drains the loopers and the queue of started
 * services, stopping on a condition, a quiet spell or an interrupt.
 */
package com.lannetra.LilyAlanWalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the app under Robolectric: what Android would do between the app's calls.
 * It creates each service once, hands its binder to bindService, delivers the intents the app
 * starts services with, and runs the main and background loopers until the app is quiet.
 */
final class AppHost {
   final Application app = RuntimeEnvironment.getApplication();
   /**
    * One controller per service class; it stands in for the process's single running instance of
    * that service.
    */
   private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

   AppHost() {
      // A new host is a new process: the LocalBroadcastManager of an earlier test would still hold
      // the receivers of that test's open screens, and they would hear this test's broadcasts.
      try {
         // Clearing the private static instance makes the next getInstance() build a new manager
         // with no receivers.
         Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
         instance.setAccessible(true);
         instance.set(null, null);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
      // The cache's map registry is static too: a new process has no map registered.
      AudioCacheService.registerMap("audio_cache.dat", null);
      // The device's decoder: every source opens as a two-second track, like the bundled tones.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
      bindable(AudioService.class);
      bindable(AudioCacheService.class);
   }

   /**
    * Robolectric hands one default binder to every bind, and a binder of its own to a bind with a
    * registered intent: AudioService is the default, AudioCacheService is bound by its intent.
    */
   private void bindable(Class<? extends Service> serviceClass) {
      // The service is created, with onCreate run, before its binder is taken, so the binder
      // belongs to the instance that service() returns later.
      Service service = service(serviceClass);
      ComponentName name = new ComponentName(app, serviceClass);
      Intent intent = new Intent(app, serviceClass);
      if (serviceClass == AudioService.class) {
         shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
      } else {
         shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
         // The screens bind the cache service with its START action.
         Intent start = new Intent("com.sampledev.LilyAlanWalker.AudioCache.action.START", null, app, serviceClass);
         shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, name, service.onBind(start));
      }
   }

   @SuppressWarnings("unchecked")
   <T extends Service> T service(Class<T> serviceClass) {
      ServiceController<? extends Service> controller = services.get(serviceClass);
      if (controller == null) {
         controller = Robolectric.buildService(serviceClass).create();
         services.put(serviceClass, controller);
      }
      return (T) controller.get();
   }

   /** Destroys a service as Android would once nothing binds or runs it; the next use makes a new one. */
   void destroy(Class<? extends Service> serviceClass) {
      // Removed from the map first, so the next service() call builds a new instance instead of
      // returning the destroyed one.
      ServiceController<? extends Service> controller = services.remove(serviceClass);
      if (controller != null) {
         controller.destroy();
      }
      if (serviceClass == AudioService.class || serviceClass == AudioCacheService.class) {
         // Rebinding the two bound services creates their new instances right away and points
         // bindService at their fresh binders; without it a bind would still get the destroyed
         // service's binder.
         bindable(serviceClass);
      }
   }

   <A extends Activity> ActivityController<A> open(Class<A> activityClass) {
      return open(activityClass, new Intent(app, activityClass));
   }

   <A extends Activity> ActivityController<A> open(Class<A> activityClass, Intent intent) {
      // setup() drives the screen through create, start and resume before the app's queued work is
      // run.
      ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
      run();
      return controller;
   }

   /** Delivers started services' intents and runs every looper until nothing is left to do. */
   void run() {
      // done never holds, so this always returns false, normally once every looper and the
      // started-service queue have been idle for 1.5 s.
      runUntil(() -> false, 1500);
   }

   /**
    * Runs the app until done says so, or until it has been quiet for quietMs. Work on plain
    * background threads (AsyncTask, downloads) is waited for by the quiet time.
    */
   boolean runUntil(BooleanSupplier done, long quietMs) {
      long quietSince = System.currentTimeMillis();
      while (!done.getAsBoolean()) {
         boolean busy = false;
         // Background loopers are drained first, so results they post to the main thread are
         // handled in the same pass.
         for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
               shadowOf(looper).idle();
               busy = true;
            }
         }
         if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
         }
         // Only one started intent is delivered per pass, and the loopers run again before the
         // next one.
         Intent started = shadowOf(app).getNextStartedService();
         if (started != null) {
            deliver(started);
            busy = true;
         }
         if (busy) {
            // Any work restarts the quiet clock: with quietMs of 1500, a run last busy at t=3.0 s
            // returns at about t=4.5 s.
            quietSince = System.currentTimeMillis();
         } else if (System.currentTimeMillis() - quietSince > quietMs) {
            return false;
         } else {
            try {
               // The short sleep gives plain background threads time to finish and post their
               // results.
               Thread.sleep(5);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               return false;
            }
         }
         // quietSince is reset whenever work is done, so this bound only ends a wait whose quietMs
         // is above 20 s.
         if (System.currentTimeMillis() > quietSince + 20000) {
            return false;
         }
      }
      return true;
   }

   @SuppressWarnings("unchecked")
   private void deliver(Intent intent) {
      try {
         Class<? extends Service> serviceClass =
            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
         // startId is always 1 and flags 0; a service destroyed earlier is created again here,
         // because the class in the intent's component is looked up through service().
         service(serviceClass).onStartCommand(intent, 0, 1);
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
   }
}
