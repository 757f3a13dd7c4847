/*
 * Shows an alert dialog with a color picker and two swatches: the starting color and the color
 * being picked. Moving the picker updates the new swatch, and tapping either swatch reports that
 * swatch's color to the host activity and closes the dialog. The initial color and the alpha
 * slider setting are stored in the argument bundle before the dialog is shown and read back when
 * it is built. The host activity must implement OnColorSelectedListener, which is checked when the
 * fragment attaches.
 */
package com.solriria.weatherhere.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solriria.weatherhere.R;

import net.margaritov.preference.colorpicker.ColorPickerPanelView;
import net.margaritov.preference.colorpicker.ColorPickerView;

public class ColorPickerDialog extends DialogFragment {
	/* The activity that creates an instance of this dialog fragment must
	* implement this interface in order to receive event callbacks. */
	public interface OnColorSelectedListener {
		public void onColorSelected(int color);
	}

	// Use this instance of the interface to deliver action events
	OnColorSelectedListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here at attach time, with a
			// message naming the activity, and not later on a tap.
			mCallback = (OnColorSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnColorSelectedListener");
		}
	}

	public void setInitialColor(int initialColor) {
		// Reuses any existing bundle so that setInitialColor and setAlphaSliderVisible keep each
		// other's key whatever their call order; both must be called before the dialog is shown.
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putInt("color", initialColor);
		setArguments(bundle);
	}

	public void setAlphaSliderVisible(boolean visible) {
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putBoolean("showAlpha", visible);
		setArguments(bundle);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Sets the host activity's window to 32-bit RGBA, not just the dialog's window.
		getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);

		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle("Widget Color");

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_color_picker, null);
		adb.setView(layout);

		final ColorPickerView mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		final ColorPickerPanelView mOldColor = (ColorPickerPanelView) layout.findViewById(R.id.old_color_panel);
		final ColorPickerPanelView mNewColor = (ColorPickerPanelView) layout.findViewById(R.id.new_color_panel);

		((LinearLayout) mOldColor.getParent()).setPadding(Math.round(mColorPicker.getDrawingOffset()), 0, Math.round(mColorPicker.getDrawingOffset()), 0);

		// A key missing from the bundle reads as false for the slider and 0 for the color.
		mColorPicker.setAlphaSliderVisible(this.getArguments().getBoolean("showAlpha"));
		// Both swatches start at the initial color; only the new one changes afterwards.
		mOldColor.setColor(this.getArguments().getInt("color"));
		mNewColor.setColor(this.getArguments().getInt("color"));
		mColorPicker.setColor(this.getArguments().getInt("color"), true);
		mColorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				// The new swatch follows the picker as it moves.
				mNewColor.setColor(color);
			}
		});

		mOldColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the old swatch reports the unchanged starting color.
				mCallback.onColorSelected(mOldColor.getColor());
				ColorPickerDialog.this.dismiss();
			}
		});

		mNewColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onColorSelected(mNewColor.getColor());
				ColorPickerDialog.this.dismiss();
			}
		});

		return adb.create();
	}
}
