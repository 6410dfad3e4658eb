/*
 * Renders Building2 entries by name for the building spinner, drawing both the closed spinner and
 * the dropdown rows through the same method. Position 0 holds the prompt entry and is drawn in the
 * hint colour, every other row in white, so the prompt reads as a placeholder.
 */
package com.garberen.android.ui.firsttimeuser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garberen.android.model.Building2;
import com.niido.niidomd.R;

import java.util.List;

class BuildingSpinnerAdapter extends ArrayAdapter<Building2> {
   /**
    * Same list handed to ArrayAdapter; createItemView reads entries from it directly by position.
    */
   private final List<Building2> buildings;

   BuildingSpinnerAdapter(Context context, int buildingItemSpinnerItemView, List<Building2> buildings) {
      super(context, buildingItemSpinnerItemView, buildings);
      this.buildings = buildings;
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return this.createItemView(position, convertView, parent);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      return this.createItemView(position, convertView, parent);
   }

   private View createItemView(int position, View convertView, ViewGroup parent) {
      // A recycled row is reused as is; a new one is inflated from a fixed layout rather than the
      // id passed to the constructor.
      if(convertView == null) {
         LayoutInflater inflater = LayoutInflater.from(parent.getContext());
         convertView = inflater.inflate(R.layout.building_item_spinner_item_view, parent, false);
      }

      TextView textView = convertView.findViewById(R.id.building_item_spinner_text_view);
      Building2 building = this.buildings.get(position);
      // Text and colour are set on every call because a recycled row may still carry another
      // position's values.
      textView.setText(building.getName());
      // The first item is the prompt and is shown in the hint colour
      if(position != 0) {
         textView.setTextColor(this.getContext().getResources().getColor(R.color.white));
      } else {
         textView.setTextColor(this.getContext().getResources().getColor(R.color.text_hint_color));
      }

      return convertView;
   }
}
