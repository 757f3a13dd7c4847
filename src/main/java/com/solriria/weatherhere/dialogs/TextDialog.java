/*
 * Shows a title and a block of text in one of three modes, chosen by an int kept in the arguments.
 * LARGE_TEXT uses the plain dialog message, SMALL_TEXT puts a padded TextView inside a ScrollView,
 * and TABBED_TEXT builds one row per line, splitting each line at its first tab into a name column
 * and a value column. The constructors put title, text and mode into the argument bundle, and
 * onCreateDialog reads them back when the dialog is built.
 */
package com.solriria.weatherhere.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TextDialog extends DialogFragment {
	/**
	 * Mode values stored under "textSize". Any value other than LARGE_TEXT or TABBED_TEXT takes
	 * the small-text path in onCreateDialog.
	 */
	public static final int TABBED_TEXT = 2;
	public static final int SMALL_TEXT = 1;
	public static final int LARGE_TEXT = 0;
	
	public interface TextDialogListener{
		public void onButtonClick(int which);
	}
	
	public TextDialog(){	
	}
	
	/**
	 * The two-argument form defaults to LARGE_TEXT, which shows the text as the dialog's own
	 * message.
	 */
	public TextDialog(String title, String text){
		setArgs(title, text, LARGE_TEXT);
	}
	
	public TextDialog(String title, String text, int smallText){
		setArgs(title, text, smallText);
	}
	
	
	/**
	 * The third parameter holds one of the three mode constants, whatever its name says. A null
	 * text becomes "Not Available" before it is stored. A null title is stored as is and later
	 * skipped, which leaves the dialog untitled.
	 */
	protected void setArgs(String title, String text, int smallText){
		Bundle args = new Bundle();
		args.putString("title", title);
		if (text == null){
			text = "Not Available";
		}
		args.putString("text", text);
		args.putInt("textSize", smallText);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		if (getArguments().getString("title") != null){
			adb.setTitle(getArguments().getString("title"));
		}
		
		//Check if small or large text was specified
		if (getArguments().getInt("textSize") == LARGE_TEXT){
			//set the message for the dialog
			adb.setMessage(getArguments().getString("text"));
		}
		else{
			// The two non-message modes scroll, so long text is not cut off by the dialog's
			// height.
			ScrollView scrollView = new ScrollView(getActivity());
			
			//have seperate views for each case
			if (getArguments().getInt("textSize") == TABBED_TEXT){
				
				// Each newline-separated line becomes one row. For example, "Wind\t10 mph" yields
				// the name "Wind" and the value "10 mph".
				scrollView.addView(getTabbed(getArguments().getString("text").split("\n")));
			}
			else{
				// Five density-independent units in pixels. At density 1.5 this truncates 7.5 to
				// 7, so the sides get 14 px and the top gets 7 px.
				final int px = (int) (5 * getActivity().getResources().getDisplayMetrics().density);//for getting pixels
			
				TextView scrollText = new TextView(getActivity());
				scrollText.setTextAppearance(getActivity(), android.R.style.TextAppearance);
				scrollText.setPadding(px*2, px, px*2, 0);
				scrollText.setText(getArguments().getString("text"));
				scrollView.addView(scrollText);
			}
			adb.setView(scrollView);
		}
		
		
        adb.setPositiveButton("Ok", null);
        return adb.create();
	}
	
	/**
	 * Builds a vertical container holding one horizontal row per line, all in dialog-title text
	 * style. A line whose first tab sits after position 0 gets two columns: the text before the
	 * tab and the text after it. Any other line goes whole into a single view.
	 */
	private LinearLayout getTabbed(String[] data) {
		LinearLayout contentView = new LinearLayout(getActivity());
		contentView.setOrientation(LinearLayout.VERTICAL);
		final int density = (int) (4 * getActivity().getResources().getDisplayMetrics().density);//for getting pixels
		contentView.setPadding(0, density*2, 0, density);
		for (String item : data){
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			// The top padding is minus one unit, for example -8 px at density 2.0. The sides get
			// five units each.
			layout.setPadding(density*5, -density, density*5, 0);
			
			
			int tabLocation = item.indexOf("\t");
			// Requires the tab to come after position 0, so a line starting with a tab, or with no
			// tab at all, is shown whole, tab included.
			if (tabLocation > 0){
								
				TextView itemName = new TextView(getActivity());
				TextView itemValue = new TextView(getActivity());
				
				itemName.setTextAppearance(getActivity(), android.R.style.TextAppearance_DialogWindowTitle);
				itemValue.setTextAppearance(getActivity(), android.R.style.TextAppearance_DialogWindowTitle);
				
				itemName.setText(item.substring(0, tabLocation));
				// Only the first tab splits the line, so any later tabs stay inside the value
				// text.
				itemValue.append(item.substring(tabLocation + 1));
				
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Both columns have weight 1, so they share the row width equally. The value
				// column is also pushed right by a five-unit margin.
				l.weight = 1;
				layout.addView(itemName, l);
				
				LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				l2.weight = 1;
				l2.leftMargin = density*5;
				layout.addView(itemValue, l2);
			}
			else{
				TextView itemName = new TextView(getActivity());
				itemName.setTextAppearance(getActivity(), android.R.style.TextAppearance_DialogWindowTitle);
				itemName.setText(item);
				layout.addView(itemName);
			}
			contentView.addView(layout);
		}
		return contentView;
	}
	
}
