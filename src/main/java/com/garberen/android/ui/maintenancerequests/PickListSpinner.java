/*
 * Extends the compat spinner to show one pick list through a PickListItemAdapter, whose first row
 * is always a placeholder. The activity uses the id accessors to link parent and child spinners.
 * It uses the item accessors to read the selection and to decide whether a child spinner gets
 * refilled.
 */
package com.garberen.android.ui.maintenancerequests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatSpinner;

import com.garberen.android.model.PickList;
import com.garberen.android.model.PickListItem;
import com.niido.niidomd.R;

import java.util.List;

/**
 * A Spinner with PickListItemAdapter for the adapter which provides
 * extra methods needed to work with pick list items.
 */
@SuppressLint("ViewConstructor")
public class PickListSpinner extends AppCompatSpinner {

    private final PickListItemAdapter adapter;
    /**
     * Supplies this spinner's own id, its parent id and its child ids; none of these change after
     * construction.
     */
    private final PickList pickList;

    PickListSpinner(Context context, PickList pickList) {
        super(context);

        this.pickList = pickList;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            setBackground(context.getDrawable(R.drawable.field_background));
        } else {
            //noinspection deprecation
            setBackgroundDrawable(getResources().getDrawable(R.drawable.field_background));
        }

        // The placeholder label is built from the pick list's name through a format string
        // resource, and the list's own items are the initial rows.
        this.adapter = new PickListItemAdapter(context, R.layout.pick_list_item_spinner_item_view,
                context.getString(R.string.pick_list_default_entry, pickList.getName()), pickList.getItems());
        setAdapter(this.adapter);
    }

    /**
     * Clearing first re-inserts the placeholder at position 0, so the new items follow it.
     */
    public void setPickListItems(List<PickListItem> items) {
        this.adapter.clear();
        this.adapter.addAll(items);
        this.adapter.notifyDataSetChanged();
    }

    public void clearItems() {
        this.adapter.clear();
    }

    public String getPickListId() {
        return this.pickList.getId();
    }

    public String getPickListParentId() {
        return this.pickList.getParentId();
    }

    public List<String> getChildPickListIds() {
        return this.pickList.getChildIds();
    }

    public PickListItem getPickListItem(int position) {
        return this.adapter.getItem(position);
    }

    /**
     * Position 0 holds the null placeholder, so selecting it gives an empty string rather than an
     * id.
     */
    public String getSelectedPickListItemId() {
        String id = "";

        PickListItem item = this.adapter.getItem(getSelectedItemPosition());
        if (item != null) {
            id = item.getId();
        }

        return id;
    }

    /**
     * False for the placeholder position as well as for items without children.
     */
    public boolean hasChildItems(int position) {
        boolean hasChildItems = false;

        PickListItem item = this.adapter.getItem(position);
        if (item != null) {
            if (item.hasChildren()) {
                hasChildItems = true;
            }
        }

        return hasChildItems;
    }
}
