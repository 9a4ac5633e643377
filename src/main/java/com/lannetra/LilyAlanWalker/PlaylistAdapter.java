/*
 * Binds a Playlist to a RecyclerView by reading it again on every count and bind, so the adapter
 * keeps no copy of the tracks. Each RowHolder fills a title and a status line and passes taps and
 * context-menu requests to the two listeners by adapter position. Player state is read only while
 * a row is bound, so a new current track or state shows once setPlaylist or another notify call
 * makes the list rebind.
 */
package com.lannetra.LilyAlanWalker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, and marks the current track with the player's state.
 * A tap plays the row; a long press opens the row's context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

   public interface OnItemClickListener {
      void onItemClick(int position);
   }

   public interface OnItemContextMenuListener {
      void onItemContextMenu(ContextMenu menu, int position);
   }

   private final Context context;
   private final OnItemClickListener clickListener;
   private final OnItemContextMenuListener contextMenuListener;
   /**
    * Layout used for every row; it must contain views with the ids row_title and row_status, which
    * RowHolder looks up.
    */
   private final int rowLayoutId;
   private Playlist playlist;

   public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                          OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
      this.context = context;
      this.clickListener = clickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
      this.rowLayoutId = rowLayoutId;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // Rebinds every row, since the new playlist may differ in size, order and current track.
      notifyDataSetChanged();
   }

   public Object getItem(int position) {
      return playlist != null ? playlist.getItem(position) : null;
   }

   @Override
   public int getItemCount() {
      // With no playlist the list is empty, which also keeps onBindViewHolder from reaching a null
      // playlist.
      return playlist != null ? playlist.size() : 0;
   }

   @Override
   public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
   }

   @Override
   public void onBindViewHolder(RowHolder holder, int position) {
      AudioItem item = playlist.getItem(position);
      holder.title.setText(item.title);
      String status = item.description;
      // Only the current track, and only while the player is not Stopped, shows the state's enum
      // name in place of its description.
      if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped) {
         status = playlist.playerState.name();
      }
      holder.status.setText(status);
      // An empty or null status hides the line, so the row shrinks to its title.
      holder.status.setVisibility(status == null || status.length() == 0 ? View.GONE : View.VISIBLE);
      // Set on every bind, true or false, because a recycled row view would otherwise keep the
      // activated state of the track it showed before.
      holder.itemView.setActivated(playlist.isCurrentIndex(position));
   }

   class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView title;
      final TextView status;

      RowHolder(View row) {
         super(row);
         title = (TextView) row.findViewById(R.id.row_title);
         status = (TextView) row.findViewById(R.id.row_status);
         row.setOnClickListener(this);
         row.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view) {
         if (clickListener != null) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row's position awaits
            // an update, and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
         }
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
         if (contextMenuListener != null) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
         }
      }
   }
}
