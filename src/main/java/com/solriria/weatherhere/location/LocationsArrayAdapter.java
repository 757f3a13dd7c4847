/*
 * Binds an array of WLocation to list_location_item rows, showing the name, a short lat/lon
 * string, an activated background and a checkbox marking the default location. Rows are recycled
 * through convertView, and a ViewHolder stored in each row's tag caches its child views.
 */
package com.solriria.weatherhere.location;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solriria.weatherhere.R;

public class LocationsArrayAdapter extends ArrayAdapter<WLocation> {

    private final Activity context;
    /**
     * The same array is handed to the superclass. It is kept here so getView can index it directly
     * by position.
     */
    private final WLocation[] locations;

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView name;
        public TextView desc;
        public CheckBox checkBox;
    }

    public LocationsArrayAdapter(Activity context, WLocation[] locations) {
        super(context, R.layout.list_location_item, locations);
        this.context = context;
        this.locations = locations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.list_location_item, null, true);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) rowView.findViewById(R.id.locationName);
            viewHolder.desc = (TextView) rowView.findViewById(R.id.locationDesc);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.locationDefault);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // set appropriate background
        if (locations[position].isActivated()) {
            rowView.setBackgroundResource(R.drawable.list_selector_activated);
        } else {
            rowView.setBackgroundResource(R.drawable.list_selector);
        }

        // set data on view holder
        holder.name.setText(locations[position].getName());
        holder.desc.setText(locations[position].getLatLonStringShort());

        // checkbox
        if (locations[position].isDefault()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        return rowView;
    }
}
