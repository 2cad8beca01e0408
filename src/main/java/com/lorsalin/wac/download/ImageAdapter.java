/*
 * Shows each duplicate group head as a grid cell with a thumbnail, the group's file count and a
 * selection overlay, and passes clicks and long clicks to a listener by adapter position.
 * SelectableAdapter holds the selected positions, and its toggleSelection calls notifyItemChanged
 * so bindItem redraws the overlay. The selectionMode flag, changed through setSelectionMode,
 * decides whether item views are enabled when they attach.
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
import com.lorsalin.wac.files.FileEntry;

import java.util.ArrayList;

public class ImageAdapter extends SelectableAdapter<ImageAdapter.ImageHolder> {
    public Context context;
    public ArrayList<FileEntry> items;
    /**
     * False until setSelectionMode(true) is called; attachHolder copies it into each attached
     * view's enabled state.
     */
    boolean selectionMode;
    private ImageHolder.ImageItemClickListener listener;

    public ImageAdapter(Context cont, final ArrayList<FileEntry> object, ImageHolder.ImageItemClickListener listener) {
        this.items = object;
        this.context = cont;
        this.listener = listener;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Reached through the onViewAttachedToWindow override below, so the item view is re-enabled or disabled each time
     * selection mode changes.
     */
    public void attachHolder(ImageHolder holder) {
        // Runs the base attach step first, then enables or disables the view.
        super.onViewAttachedToWindow(holder);
        holder.itemView.setEnabled(isSelectionMode());
    }

    public void bindItem(ImageHolder holder, int position) {

        Glide.with(context).load("file://" + items.get(position).getPath()).asBitmap().placeholder(R.drawable.ic_loading).centerCrop().into(holder.image);
        // The count includes the group head, so groups from findDuplicates always show at least 2.
        holder.duplicateCounter.setText(items.get(position).getFiles().size() + "");
        // INVISIBLE keeps the overlay's space in the layout, so cells do not shift when selection
        // changes.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        holder.playIcon.setVisibility(View.VISIBLE);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Marks every row as changed so each one is rebound.
        notifyItemRangeChanged(0, getItemCount());
    }

    public ImageHolder createHolder(ViewGroup parent, int type) {
        // Inflated with no parent, and every holder gets the same listener.
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, null);
        return new ImageHolder(root, listener);
    }

    @Override
    public void onViewAttachedToWindow(ImageHolder holder) {
        attachHolder(holder);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public ArrayList<FileEntry> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Forwards clicks and long clicks as the adapter position from getAdapterPosition(), which the listener treats
     * as an index into the adapter's items.
     */
    static public class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView image;
        TextView text;
        ImageView playIcon;
        private final RelativeLayout selectedOverlay;
        private TextView duplicateCounter;

        private ImageItemClickListener listener;

        public ImageHolder(View root, ImageItemClickListener listener) {
            super(root);
            this.listener = listener;
            image = (ImageView) root.findViewById(R.id.image);
            playIcon = (ImageView) root.findViewById(R.id.imagePlay);
            selectedOverlay = (RelativeLayout) itemView.findViewById(R.id.selected_overlay);
            duplicateCounter = (TextView) itemView.findViewById(R.id.txt_duplicatecounter);
            duplicateCounter.setVisibility(View.VISIBLE);
            text = (TextView) itemView.findViewById(R.id.text);
            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition returns -1 while the holder has no position, and that value
                // is passed on unchanged.
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                return listener.onItemLongClick(getAdapterPosition());
            }
            return false;
        }

        /**
         * DuplicateFragment implements this and reads the position as an index into getItems().
         */
        public static interface ImageItemClickListener {
            public void onItemClick(int position);

            public boolean onItemLongClick(int pos);
        }
    }
}
