/*
 * Shows a list of MediaEntry documents in a RecyclerView, where each row has a type icon, its name
 * and a selection overlay. RecyclerView calls onCreateViewHolder and onBindViewHolder, which hand
 * off to createHolder and bindItem. onViewAttachedToWindow goes through bindDocHolder to set each
 * row's enabled state from the selectable flag. Taps and long taps travel from DocViewHolder to
 * the ItemActionListener with the row's adapter position. Callers share the list itself through
 * the public items field and getItems.
 */
package com.lorsalin.wac.docs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalin.wac.R;
import com.lorsalin.wac.gallery.MediaEntry;
import com.lorsalin.wac.gallery.SelectableAdapter;

import java.util.ArrayList;

public class DocAdapter extends SelectableAdapter{

    int mode = 0;

    private DocViewHolder.ItemActionListener listener;
    public ArrayList<MediaEntry> items;
    public Context context;
    boolean selectable;

    /**
     * The list is kept by reference, so changes callers make to it show up here once they call a
     * notify method.
     */
    public DocAdapter(Context con, ArrayList<MediaEntry> results, DocViewHolder.ItemActionListener listener, int mode){
        items = results;
        context = con;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        return createHolder(parent, type);
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast assumes every holder came from createHolder, so each one is a
        // DocViewHolder.
        bindItem((DocViewHolder) holder, position);
    }

    /**
     * Runs the base attach step first, then enables or disables the whole row from isSelectable,
     * so a row's enabled state follows the flag as it was when the row was attached.
     */
    public void bindDocHolder(DocViewHolder holder){
        super.onViewAttachedToWindow(holder);
        holder.itemView.setEnabled(isSelectable());
    }

    /**
     * A name that matches none of the extensions gets the layout's default icon, not the one the
     * recycled holder showed last.
     */
    public void bindItem(DocViewHolder holder, int position){
        // The icon is picked from the file extension found in the name
        if(items.get(position).getName().contains(".doc") || items.get(position).getName().contains(".docx") )
            holder.thumbnail.setImageResource(R.drawable.doc_icon);
        else if(items.get(position).getName().contains(".ppt") || items.get(position).getName().contains(".pptx") )
            holder.thumbnail.setImageResource(R.drawable.ppt_icon);
        else if(items.get(position).getName().contains(".pdf"))
            holder.thumbnail.setImageResource(R.drawable.pdf_icon);
        else
            holder.thumbnail.setImageResource(R.drawable.ic_loading);

        // The full stored name is shown, extension included. The icon choice above used this same
        // string, and contains matched anywhere in it, so "slides.pptx" took the ppt branch and
        // "a.pdf.bak" took the pdf one.
        holder.nameText.setText(items.get(position).getName());
        // INVISIBLE rather than GONE keeps the overlay's space in the layout, so rows keep one
        // size whether selected or not.
        holder.selectedOverlay.setVisibility((isSelected(position)) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Stores the flag and marks every row changed so RecyclerView rebinds them all; the enabled
     * state itself is applied in bindDocHolder when a row is attached.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifyItemRangeChanged(0, getItemCount());
    }

    public DocViewHolder createHolder(final ViewGroup parent, final int type){
        // Every row uses this one layout, whatever the type argument is.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.doc_item_design,null);
        return new DocViewHolder(view,listener);
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        // The cast holds because onCreateViewHolder always goes through createHolder, which only
        // builds DocViewHolder instances.
        bindDocHolder((DocViewHolder)holder);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public ArrayList<MediaEntry> getItems() {
        return items;
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Looks up its views once at construction so binding only sets their contents, and forwards
     * both kinds of tap to the listener.
     */
    public static class DocViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {

        ImageView thumbnail;
        ImageView selectedOverlay;
        TextView nameText;
        private ItemActionListener listener;

        public DocViewHolder(final View view, ItemActionListener listener) {
            super(view);
            this.listener = listener;
            selectedOverlay = (ImageView) itemView.findViewById(R.id.img_selectedOverlay);
            thumbnail = (ImageView)itemView.findViewById(R.id.img_doc);
            nameText = (TextView)itemView.findViewById(R.id.txt_docname);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or a layout is pending, and the listener receives that value unchanged.
            if (listener != null) {
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener the long tap returns false and so is left unconsumed.
            if (listener != null) {
                return listener.onItemLongClick(getAdapterPosition());
            }
            return false;
        }
        /**
         * The boolean from onItemLongClick goes straight back to the view, so returning true marks
         * the long tap consumed.
         */
        public interface ItemActionListener {
            void onItemClick(int pos);
            boolean onItemLongClick(int pos);
        }
    }
}
