/*
 * Grid adapter over MediaEntry objects, used by GalleryFragment: each cell loads its file as a
 * Glide thumbnail and shows a selection overlay from the inherited selection state. Holders
 * forward taps and long presses with their adapter position to the ThumbListener, which
 * GalleryFragment implements. A holder is enabled on attach only while selectionMode is true.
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

import java.util.ArrayList;

public class ThumbAdapter extends SelectableAdapter {
    public ArrayList<MediaEntry> items;
    public Context context;
    private ThumbHolder.ThumbListener listener;
    /**
     * Media type from GalleryFragment; 4 and 5 (audio and voice notes) use the audio placeholder.
     */
    int mode=0;
    boolean selectionMode;

	public ThumbAdapter(Context context, ArrayList<MediaEntry> items, ThumbHolder.ThumbListener listener, int mode) {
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
		bindItem((ThumbHolder)viewHolder, i);
	}

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        setHolderEnabled((ThumbHolder) viewHolder);
    }

    /**
     * Runs the base attach handling, then enables the item view only while selectionMode is true;
     * a disabled view does not pass clicks to the holder.
     */
    public void setHolderEnabled(ThumbHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.itemView.setEnabled(isSelectionMode());
    }

	public void bindItem(ThumbHolder viewHolder, final int position) {

        if(mode==4 || mode==5) {
            Glide.with(context).load("file://" + items.get(position).getPath()).centerCrop().placeholder(R.drawable.ic_audio).crossFade().into(viewHolder.image);
        }
        else
        {
            Glide.with(context).load("file://" + items.get(position).getPath()).centerCrop().placeholder(R.drawable.ic_loading).crossFade().into(viewHolder.image);
        }
        // The overlay is shown for positions the inherited selection state marks as selected.
        viewHolder.overlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
	}

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live list, so GalleryFragment reads paths from it at the same positions the
     * holders report.
     */
    public ArrayList<MediaEntry> getItems() {
        return items;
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
	public ThumbHolder createHolder(ViewGroup parent, int viewType) {
		return new ThumbHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.listview_item, null), listener);
	}

    public boolean isSelectionMode() {
        return selectionMode;
    }


    /**
     * ViewHolder class for list items.
     */
    public static class ThumbHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final RelativeLayout overlay;
        public ImageView image;
        TextView nameView;

        private ThumbListener listener;

        public ThumbHolder(View view, ThumbListener listener) {
            super(view);
            this.listener = listener;
            image = (ImageView) view.findViewById(R.id.image);
            overlay = (RelativeLayout) view.findViewById(R.id.selected_overlay);
            nameView = (TextView) view.findViewById(R.id.text);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition may be RecyclerView.NO_POSITION (-1) if the item was removed
                // before the tap was handled; GalleryFragment receives it unchanged.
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

        public interface ThumbListener {
            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }

    }
}
