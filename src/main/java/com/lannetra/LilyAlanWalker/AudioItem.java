/*
 * Holds a track's uri, title, description and type, which never change, and its tags, which can be
 * filled in later. The is* methods classify the uri by its form alone. isSameTrack compares uris,
 * and the EMPTY item never matches. writeToParcel and CREATOR write and read the same seven
 * strings in the same order.
 */
package com.lannetra.LilyAlanWalker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's audio folder, a file, a remote audio
 * file or a live stream.
 */
public class AudioItem implements Parcelable {
   private static final AudioItem EMPTY = new AudioItem("", "", "", Playlist.TrackType.FILE);

   public final String uri;
   public final String title;
   public final String description;
   public final Playlist.TrackType type;
   public String artist;
   public String album;
   public String year;

   public AudioItem(String uri, String title, String description, Playlist.TrackType type) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type;
   }

   /** The item that stands for no track: it is the same track as no other. */
   public static AudioItem empty() {
      return EMPTY;
   }

   /** A track reached over http or https. */
   public boolean isRemote() {
      return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
   }

   /** A track bundled with the app: neither remote nor a path on the device. */
   public boolean isAsset() {
      return uri != null && uri.length() > 0 && !isRemote() && !uri.startsWith("/") && !uri.contains("://");
   }

   /** A remote file that can be saved in the audio cache; a live stream has no end to save. */
   public boolean isDownloadable() {
      return isRemote() && !type.isLiveStream();
   }

   public boolean isSameTrack(AudioItem other) {
      // EMPTY matches nothing, not even itself, so an empty item never counts as the same track as
      // any other item.
      return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
   }

   public static boolean areSameTrack(AudioItem a, AudioItem b) {
      // A null first item answers false rather than throwing.
      return a != null && a.isSameTrack(b);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(uri);
      out.writeString(title);
      out.writeString(description);
      // The enum is written by name and read back with valueOf, so both sides need the same
      // TrackType names.
      out.writeString(type.name());
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         // Java evaluates arguments left to right, so the three readString calls get uri, title
         // and description in the order writeToParcel wrote them.
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
            Playlist.TrackType.valueOf(in.readString()));
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         return item;
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
