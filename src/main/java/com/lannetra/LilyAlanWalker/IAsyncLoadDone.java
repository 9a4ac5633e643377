/*
 * A one-method callback through which MetadataLoadTask hands back a load's end state and result.
 */
package com.lannetra.LilyAlanWalker;

/**
 * Told when a background load ends: DOWNLOADED with its result, or ERROR with a message.
 */
public interface IAsyncLoadDone {
   void onLoadDone(CacheItem.CacheState state, String message, Object result);
}
