/*
 * Shows media entries in a grid with a thumbnail, a play icon and a selection overlay, and reports
 * clicks and long clicks to a listener by adapter position. SelectableAdapter holds which
 * positions are selected, and its toggleSelection triggers a rebind so bindItem can show or hide
 * the overlay. setSelectionMode stores a flag that attachHolder uses to enable or disable each
 * item view as it attaches.
 */
package com.lorsalin.wac.download;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorsalin.wac.R;
import com.lorsalin.wac.gallery.MediaEntry;

import java.util.ArrayList;

public class VideoAdapter extends SelectableAdapter<VideoAdapter.VideoHolder> {
    public Context context;
    /**
     * Starts false, so attached rows stay disabled until setSelectionMode(true) is called.
     */
    boolean selectionMode;
    private ArrayList<MediaEntry> items;
    private VideoHolder.VideoItemClickListener listener;

    public VideoAdapter(Context context, ArrayList<MediaEntry> items, VideoHolder.VideoItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Called through onViewAttachedToWindow, and enables the row only while selection mode is on.
     */
    public void attachHolder(VideoHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.itemView.setEnabled(isSelectionMode());
    }

    public void bindItem(VideoHolder holder, int position) {
        Glide.with(context).load("file://" + items.get(position).getPath()).asBitmap().placeholder(R.drawable.ic_loading).centerCrop().into(holder.image);
        // The overlay is shown only for positions in the selected set.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        holder.playIcon.setVisibility(View.VISIBLE);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Marks every row as changed so all are rebound.
        notifyItemRangeChanged(0, getItemCount());
    }

    public VideoHolder createHolder(ViewGroup parent, int type) {
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, null);
        // Inflated with no parent, and every holder shares the adapter's listener.
        return new VideoHolder(root, listener);
    }

    @Override
    public void onViewAttachedToWindow(VideoHolder holder) {
        attachHolder(holder);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public ArrayList<MediaEntry> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Unlike the image holder, this one looks up no counter view.
     */
    static public class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView image;
        TextView text;
        ImageView playIcon;
        private final RelativeLayout selectedOverlay;

        private VideoItemClickListener listener;

        public VideoHolder(View root, VideoItemClickListener listener) {
            super(root);
            this.listener = listener;
            image = (ImageView) root.findViewById(R.id.image);
            playIcon = (ImageView) root.findViewById(R.id.imagePlay);
            selectedOverlay = (RelativeLayout) itemView.findViewById(R.id.selected_overlay);
            text = (TextView) itemView.findViewById(R.id.text);
            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // A holder with no current position reports -1 to the listener.
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                // Returns the listener's answer. With no listener, false leaves the long press
                // unconsumed, so normal click handling can follow.
                return listener.onItemLongClick(getAdapterPosition());
            }
            return false;
        }

        public static interface VideoItemClickListener {
            public void onItemClick(int position);

            public boolean onItemLongClick(int pos);
        }
    }
}
