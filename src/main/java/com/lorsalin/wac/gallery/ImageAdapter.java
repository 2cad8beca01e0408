/*
 * Grid adapter over FileEntry objects: it loads each file as a Glide thumbnail, shows how many
 * files the entry groups, and draws a selection overlay from the inherited selection state. Each
 * view holder forwards taps and long presses, with its adapter position, to the ItemListener
 * passed in. The selectionMode flag decides whether a holder is enabled when it is attached to the
 * window.
 */
package com.lorsalin.wac.gallery;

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

public class ImageAdapter extends SelectableAdapter {
    public ArrayList<FileEntry> items;
    public Context context;
    private ImageHolder.ItemListener listener;
    /**
     * Media type; 4 picks the audio placeholder icon.
     */
    int mode=0;
    /**
     * When false, holders attached to the window are disabled.
     */
    boolean selectionMode;

	public ImageAdapter(Context context, ArrayList<FileEntry> items, ImageHolder.ItemListener listener,int mode) {
		this.items = items;
		this.context = context;
        this.listener = listener;
        this.mode=mode;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHolder(viewGroup, i);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindItem((ImageHolder)viewHolder, i);
	}

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        setHolderEnabled((ImageHolder) viewHolder);
    }

    /**
     * Runs the base attach handling, then sets the item view's enabled state from selectionMode; a
     * disabled view does not deliver clicks to the holder.
     */
    public void setHolderEnabled(ImageHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.itemView.setEnabled(isSelectionMode());
    }

	public void bindItem(ImageHolder viewHolder, final int position) {

        if(mode==4) {
            Glide.with(context).load("file://" + items.get(position).getPath()).centerCrop().placeholder(R.drawable.ic_audio).crossFade().into(viewHolder.image);
        }
        else
        {
            Glide.with(context).load("file://" + items.get(position).getPath()).centerCrop().placeholder(R.drawable.ic_loading).crossFade().into(viewHolder.image);
        }
        // The badge shows the size of the entry's file list.
        viewHolder.countView.setText(""+items.get(position).getFiles().size());
        // Overlay visibility comes from the inherited selection state, so it follows a toggle once
        // the item is rebound.
        viewHolder.overlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
	}

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * notifyItemRangeChanged over every position makes bindItem run again for each item.
     */
    public void setSelectionMode(boolean en) {
        selectionMode = en;
        // Update views of currently displayed items
        notifyItemRangeChanged(0, getItemCount());
    }

	/**
	 * Every holder uses the same cell layout and listener; viewType is ignored.
	 */
	public ImageHolder createHolder(ViewGroup parent, int viewType) {
		return new ImageHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.listview_item, null), listener);
	}

    public boolean isSelectionMode() {
        return selectionMode;
    }


    /**
     * ViewHolder class for list items.
     */
    public static class ImageHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final RelativeLayout overlay;
        public ImageView image;
        TextView nameView;
        private TextView countView;

        private ItemListener listener;

        public ImageHolder(View view, ItemListener listener) {
            super(view);
            this.listener = listener;
            image = (ImageView) view.findViewById(R.id.image);
            overlay = (RelativeLayout) view.findViewById(R.id.selected_overlay);
            countView=(TextView) view.findViewById(R.id.txt_duplicatecounter);
            countView.setVisibility(View.VISIBLE);
            nameView = (TextView) view.findViewById(R.id.text);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition may be RecyclerView.NO_POSITION (-1) if the item was removed
                // before the tap was handled; the listener receives it unchanged.
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                // The listener's return value decides whether the long press is consumed; without
                // a listener it is not.
                return listener.onItemLongClick(getAdapterPosition());
            }

            return false;
        }

        public interface ItemListener {
            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }

    }
}
