/*
 * Two playback sources: streaming directly, or the audio cache.
 */
package com.lannetra.LilyAlanWalker;

/**
 * How the screens' audio is played: streamed from its source, or from the audio cache.
 */
public enum PlayerType {
   STREAM,
   CACHE
}
