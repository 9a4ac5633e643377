/*
 * One TrackFetcher is built per task: the fetch runs with the first parameter off the main thread,
 * and report() runs on the main thread before the base class hands on the result.
 */
package com.lannetra.LilyAlanWalker;

/**
 * Loads a live stream's status from its server's SHOUTcast status page through TrackFetcher. On
 * the main thread the fetch is reported to its TrackListener (the status, or the error code), then
 * the result to the screen's listener: the status, or null when there is none.
 */
public class MetadataTask extends MetadataLoadTask<String> {
   private final TrackFetcher fetcher;

   public MetadataTask(IAsyncLoadDone loadDone, TrackFetcher.TrackListener trackListener) {
      super(loadDone);
      fetcher = new TrackFetcher(trackListener);
   }

   public MetadataTask(MetadataLoadListener listener, TrackFetcher.TrackListener trackListener) {
      super(listener);
      fetcher = new TrackFetcher(trackListener);
   }

   @Override
   protected TrackMetadata doInBackground(String... params) {
      return fetcher.fetch(params[0]);
   }

   @Override
   protected void onPostExecute(TrackMetadata metadata) {
      // Calling report() before super keeps the TrackListener ahead of the screen's listener.
      fetcher.report();
      super.onPostExecute(metadata);
   }
}
