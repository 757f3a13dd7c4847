/*
 * Adapts an array of Day objects into list rows. Each row shows a name, a summary, right-aligned
 * high and low temperatures with a unit label, and an icon. getView inflates list_item only when
 * no recycled row is given, and caches the row's child views in a ViewHolder stored as its tag, so
 * reused rows only rebind text and images. Rows alternate between even and odd background
 * selectors by position. The color-blind preference is read once in the constructor, so a later
 * change needs a new adapter.
 */
package com.solriria.weatherhere.forecast;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solriria.weatherhere.R;

public class ForecastArrayAdapter extends ArrayAdapter<Day> {
	private final Activity context;
	private final boolean isColorBlind;
	/**
	 * The same array handed to the superclass; getView and getMaxDigits index it directly.
	 */
	private final Day[] days;
	public ForecastArrayAdapter(Activity context, Day[] days){
		super(context, R.layout.list_item, days);
		this.context = context;
		this.days = days;
		isColorBlind = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isColorBlind", false);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View rowView = convertView;
    	ViewHolder viewHolder;
	    if (rowView == null) {
	        LayoutInflater inflater = context.getLayoutInflater();
	        rowView = inflater.inflate(R.layout.list_item, null, true);
	        // configure view holder
	        viewHolder = new ViewHolder();
	        viewHolder.dayName = (TextView) rowView.findViewById(R.id.day_name);
	        viewHolder.daySummery = (TextView) rowView.findViewById(R.id.day_summery);
	        viewHolder.highTemp1 = (TextView) rowView.findViewById(R.id.high_temp_1);
	        viewHolder.highTemp2 = (TextView) rowView.findViewById(R.id.high_temp_2);
	        viewHolder.highTemp3 = (TextView) rowView.findViewById(R.id.high_temp_3);
	        viewHolder.lowTemp1 = (TextView) rowView.findViewById(R.id.low_temp_1);
	        viewHolder.lowTemp2 = (TextView) rowView.findViewById(R.id.low_temp_2);
	        viewHolder.lowTemp3 = (TextView) rowView.findViewById(R.id.low_temp_3);
	        viewHolder.imageView = (ImageView) rowView.findViewById(R.id.list_item_image);
	        // Applied only when a row is first inflated, so recycled rows keep the yellow high
	        // temperature they were created with.
	        if (isColorBlind){
	        	viewHolder.highTemp2.setTextColor(context.getResources().getColor(R.color.yellow));
	        }
            rowView.setTag(viewHolder);
	    } else {
            viewHolder = (ViewHolder) rowView.getTag();
	    }
	    
	    //set chosen layout
	    if (position % 2 == 0){
	    	rowView.setBackgroundResource(R.drawable.list_selector_even);
	    }
	    else{
	    	rowView.setBackgroundResource(R.drawable.list_selector_odd);
	    }
	    
	    viewHolder.dayName.setText(days[position].getName());
	    
	    viewHolder.daySummery.setText(days[position].getSummery());
	    
	    viewHolder.highTemp1.setText("High ");
	    viewHolder.lowTemp1.setText("Low  ");
	    
	    // Computed over all days on every bind, so every row pads to the same width. For example,
	    // temperatures "9" and "102" give 3, so "9" becomes "  9".
	    int digits = getMaxDigits();
	    viewHolder.highTemp2.setText(conform(days[position].getHighTemp(), digits));
	    viewHolder.lowTemp2.setText(conform(days[position].getLowTemp(), digits));
	    // A unit starting with K shows " K" with no degree sign; any other unit shows a degree
	    // sign and its first letter, such as " °F". Trailing spaces follow in both cases.
	    String degrees = Day.TEMP_UNITS.startsWith("K") ? " K   " : " °" + Day.TEMP_UNITS.charAt(0) + "   ";
	    viewHolder.highTemp3.setText(degrees);
	    viewHolder.lowTemp3.setText(degrees);
	    
	    Drawable icon = days[position].getIconDrawable(context);
	    viewHolder.imageView.setImageDrawable(icon);
	    return rowView;
	}
	
	//keeps temperature reading conformed on the right end
	private String conform(String number, int digits){
		StringBuilder hbuilder = new StringBuilder();
	    for (int i = 0; i < digits - number.length(); i++){
	    	hbuilder.append(" ");
	    }
	    hbuilder.append(number);
	    return hbuilder.toString();
	}
	
	//holds previous views so that they don't get re-inflated and become choppy
	static class ViewHolder{
		public TextView dayName;
		public TextView daySummery;
		public TextView highTemp1;
		public TextView highTemp2;
		public TextView highTemp3;
		public TextView lowTemp1;
		public TextView lowTemp2; 
		public TextView lowTemp3;
		public ImageView imageView;
	}
	
	/**
	 * Returns the length of the longest high or low temperature string among all days, or 0 for an
	 * empty array.
	 */
	private int getMaxDigits(){
		int digits = 0;
		for (Day day : days){
			if (day.getHighTemp().length() > digits){
				digits = day.getHighTemp().length();
			}
			if (day.getLowTemp().length() > digits){
				digits = day.getLowTemp().length();
			}
		}
		return digits;
	}
}
