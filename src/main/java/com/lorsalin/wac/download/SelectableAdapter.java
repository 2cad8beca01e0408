package com.lorsalin.wac.download;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the set of selected adapter positions; positions are not shifted when items are inserted
 * or removed.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final String TAG = SelectableAdapter.class.getSimpleName();

    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    /**
     * Indicates if the item at position on the given list is selected
     *
     * @param position Position of the item to check
     * @return true if the item is selected, false otherwise
     */
    public boolean isSelected(int position) {
        // Builds a fresh list on every call, so this is linear in the number of selected items.
        return getSelectedItems().contains(position);
    }

    /**
     * Toggle the selection status of the item at a given position
     *
     * @param position Position of the item to toggle the selection status for
     */
    public void toggleSelection(int position) {
        // Only true values are ever stored, so deleting a key is the same as unselecting it.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        // Redraws just the toggled row so its selection overlay updates.
        notifyItemChanged(position);
    }

    /**
     * Count the selected items
     *
     * @return Selected items count
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Keys come back in ascending position order because SparseBooleanArray keeps them sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

}
