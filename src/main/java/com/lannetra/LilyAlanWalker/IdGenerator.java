/*
 * Increasing ints from one shared atomic counter, so concurrent callers never get the same value;
 * the first call returns 1001.
 */
package com.lannetra.LilyAlanWalker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for the PendingIntents the screens build, so no two of them match.
 */
public final class IdGenerator {
   private static final AtomicInteger lastId = new AtomicInteger(1000);

   private IdGenerator() {
   }

   public static int nextId() {
      return lastId.incrementAndGet();
   }
}
