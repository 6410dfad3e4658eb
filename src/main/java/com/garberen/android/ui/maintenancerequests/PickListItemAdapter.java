/*
 * Adapts PickListItems for a spinner while keeping a null entry at position 0 as a placeholder
 * row. The constructor inserts that entry, and the clear override re-inserts it after each clear,
 * so position 0 always holds it. Both the closed view and the drop-down rows are drawn by one
 * method: the placeholder in italics with a label, and real items in normal type with their name.
 */
package com.garberen.android.ui.maintenancerequests;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garberen.android.model.PickListItem;
import com.niido.niidomd.R;

import java.util.List;

/**
 * An adapter for showing PickListItems in a spinner.
 */
class PickListItemAdapter extends ArrayAdapter<PickListItem> {

    /**
     * The text shown for the null placeholder row.
     */
    private final String emptyLabel;
    /**
     * The same list given to the superclass as its backing store, so inserts, clears and addAll
     * done through the adapter show up here and stay in step with positions.
     */
    private final List<PickListItem> items;

    PickListItemAdapter(Context context, int resource, String emptyLabel, List<PickListItem> items) {
        super(context, resource, items);
        this.emptyLabel = emptyLabel;
        this.items = items;

        // Add the first item, which shows the empty label.
        insert(null, 0);
    }

    /**
     * Restores the placeholder right after clearing, so even an emptied adapter still has one row.
     */
    @Override
    public void clear() {
        super.clear();
        insert(null, 0);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    /**
     * Reuses convertView when one is given and only inflates the row layout otherwise.
     */
    private View createItemView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.pick_list_item_spinner_item_view, parent, false);
        } else {
            view = convertView;
        }

        TextView itemTextView = view.findViewById(R.id.pick_list_item_spinner_text_view);
        // A null entry can only be the placeholder at position 0, so it gets the empty label in
        // italics; every other row shows the item's name in normal type.
        PickListItem item = this.items.get(position);
        if (item != null) {
            itemTextView.setText(item.getName());
            itemTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        } else {
            itemTextView.setText(this.emptyLabel);
            itemTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        }

        return view;
    }
}
