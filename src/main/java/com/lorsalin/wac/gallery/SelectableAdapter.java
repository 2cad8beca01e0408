/*
 * Keeps the set of selected adapter positions for a RecyclerView adapter, with toggleSelection as
 * the only way to change it. Each toggle redraws the affected row through notifyItemChanged.
 */
package com.lorsalin.wac.gallery;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final String TAG = SelectableAdapter.class.getSimpleName();
    /**
     * Holds only positions mapped to true, because deselection deletes the key.
     */
    private SparseBooleanArray selectedKeys = new SparseBooleanArray();

    /**
     * Copies every key into a list and searches it.
     */
    public boolean isSelected(int position) {
        return getSelectedItems().contains(position);
    }

    public void toggleSelection(int position) {
        // Removing the key instead of storing false keeps getSelectedCount equal to the number of
        // selected items.
        if (selectedKeys.get(position, false)) {
            selectedKeys.delete(position);
        } else {
            selectedKeys.put(position, true);
        }
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selectedKeys.size();
    }

    /**
     * Returns the positions in ascending key order, as SparseBooleanArray keeps them.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<Integer>(selectedKeys.size());
        for (int i = 0; i < selectedKeys.size(); i++) {
            items.add(selectedKeys.keyAt(i));
        }
        return items;
    }
}
