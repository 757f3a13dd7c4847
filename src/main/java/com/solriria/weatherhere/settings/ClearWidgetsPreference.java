/*
 * Turns a checkbox preference row into a single button. On each bind it hides the row's checkbox,
 * title and summary, then adds a button whose click starts the confirm-and-clear flow in
 * ClearAllListener.
 */
package com.solriria.weatherhere.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class ClearWidgetsPreference extends CheckBoxPreference {
	
	public ClearWidgetsPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        View view = holder.itemView;

        final Context context = view.getContext();
    	
    	CheckBox cb=(CheckBox)view.findViewById(android.R.id.checkbox);
    	cb.setVisibility(View.GONE);
    	TextView tv=(TextView)view.findViewById(android.R.id.title);
    	tv.setVisibility(View.GONE);
    	tv=(TextView)view.findViewById(android.R.id.summary);
    	tv.setVisibility(View.GONE);
    	Button bt=new Button(context);
    	bt.setTag("clearWidgetsButton");
    	bt.setText("Clear all widgets");
    	
    	bt.setOnClickListener(new ClearAllListener(this, context));
    	
    	// Assumes the row's root view is a LinearLayout; any other root makes this cast throw.
    	LinearLayout llay=(LinearLayout)view;
    	llay.setOrientation(LinearLayout.VERTICAL);
    	// A row can be bound again, so a button left by an earlier bind is found by its tag and
    	// removed first, keeping only one.
    	View old=llay.findViewWithTag("clearWidgetsButton");
    	if (old!=null) llay.removeView(old);
    	llay.addView(bt);
    }
}
