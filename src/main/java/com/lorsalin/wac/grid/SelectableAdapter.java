/*
 * Tracks which adapter positions are selected in a SparseBooleanArray and redraws a row whenever
 * its state flips.
 */
package com.lorsalin.wac.grid;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = SelectableAdapter.class.getSimpleName();

    private SparseBooleanArray selectedPositions;

    public SelectableAdapter() { selectedPositions = new SparseBooleanArray(); }

    public boolean isSelected(int position) { return getSelectedItems().contains(position); }

    public int getSelectedCount() { return selectedPositions.size(); }

    /**
     * Deletes the key rather than storing false, so the array holds only selected positions and
     * its size is the selected count. Selection follows positions, not items.
     */
    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
            notifyItemChanged(position);
    }

    /**
     * Keys come back in ascending order because SparseBooleanArray keeps them sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); ++i)
            items.add(selectedPositions.keyAt(i));
        return items;
    }
}
