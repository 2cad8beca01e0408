/*
 * Shows FileItem images as a selectable grid in a RecyclerView. Glide loads each row's picture
 * from the item's local path, and the selected overlay is drawn over it when the inherited
 * SelectableAdapter marks that position selected. Clicks and long clicks travel from
 * FileGridViewHolder to an ItemClickListener with the row's adapter position. The adapter shares
 * its file list through getFiles without copying it.
 */
package com.lorsalin.wac.grid;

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

public class FileGridAdapter extends SelectableAdapter {

    private FileGridViewHolder.ItemClickListener selectionListener;
    private ArrayList<FileItem> files;
    public Context context;

    public FileGridAdapter(Context context, ArrayList<FileItem> files, FileGridViewHolder.ItemClickListener selectionListener){
        this.files = files;
        this.context = context;
        this.selectionListener = selectionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast assumes every holder came from createHolder.
        bindItem((FileGridViewHolder) holder,position);
    }

    public void bindItem(FileGridViewHolder holder, int position){
        Glide.with(context).load("file://"+files.get(position).getPath()).centerCrop().placeholder(R.drawable.ic_loading).crossFade().into(holder.thumbnail);
        // isSelected rebuilds the list of every selected position on each call, so bind cost grows
        // with the size of the selection.
        holder.overlay.setVisibility((isSelected(position)) ? View.VISIBLE : View.INVISIBLE);
    }

    public FileGridViewHolder createHolder(ViewGroup parent, int viewType){
            // Every row uses dp_listview_item, whatever the viewType is.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dp_listview_item, null);
            return new FileGridViewHolder(view,selectionListener);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public ArrayList<FileItem> getFiles(){
        return files;
    }

    public static class FileGridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView thumbnail;
        TextView nameText;
        private final RelativeLayout overlay;

        private ItemClickListener listener;

        public FileGridViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            overlay = (RelativeLayout) this.itemView.findViewById(R.id.selected_overlay);
            nameText = (TextView)this.itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap may report RecyclerView.NO_POSITION (-1) while the row is leaving the adapter.
            if (listener != null) {
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Without a listener the long tap is not consumed.
            if (listener != null) {
                return listener.onItemLongClick(getAdapterPosition());
            }
            return false;
        }

        public interface ItemClickListener {
            void onItemClick(int pos);
            boolean onItemLongClick(int pos);
        }
    }
}
