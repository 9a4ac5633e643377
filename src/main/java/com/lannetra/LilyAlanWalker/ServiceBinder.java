/*
 * Clients call serviceRef.get() after binding and must handle null, which it returns once the
 * service has been garbage-collected.
 */
package com.lannetra.LilyAlanWalker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound local service to its clients. The reference is weak so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
   public final WeakReference<T> serviceRef;

   public ServiceBinder(T service) {
      serviceRef = new WeakReference<>(service);
   }
}
