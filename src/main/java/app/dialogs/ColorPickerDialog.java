/*
 * Shows a color picker in an alert dialog and reports the chosen color to the hosting activity.
 * Before showing it, the caller stores the starting color and the alpha-slider flag in the
 * fragment arguments through setColor and setShowAlpha. onAttach captures the activity as the
 * listener, and onCreateDialog reads those arguments to seed the picker and two preview panels.
 * Moving the picker updates only the new-color panel. Tapping either panel sends that panel's
 * color to the listener and closes the dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solriria.weatherhere.R;

import net.margaritov.preference.colorpicker.ColorPickerPanelView;
import net.margaritov.preference.colorpicker.ColorPickerView;

public class ColorPickerDialog extends DialogFragment{

    /**
     * Set in onAttach from the host activity; the panel click handlers call it, so it must be
     * non-null before any tap.
     */
    OnColorSelectedListener listener;

    public interface OnColorSelectedListener{
        void onColorSelected(int color);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try{
            listener = (OnColorSelectedListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement OnColorSelectedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Widget Color");

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_color_picker, null);
        builder.setView(v);

        ColorPickerView colorPickerView = (ColorPickerView) v.findViewById(R.id.color_picker_view);
        ColorPickerPanelView oldColorPanel = (ColorPickerPanelView) v.findViewById(R.id.old_color_panel);
        ColorPickerPanelView newColorPanel = (ColorPickerPanelView) v.findViewById(R.id.new_color_panel);

        ((LinearLayout) oldColorPanel.getParent()).setPadding(
                Math.round(colorPickerView.getDrawingOffset()),
                0,
                Math.round(colorPickerView.getDrawingOffset()),
                0
        );

        // Reads the values written by setShowAlpha and setColor; an absent key yields false or 0,
        // and the bundle itself exists only if one of the setters ran before show.
        colorPickerView.setAlphaSliderVisible(getArguments().getBoolean("showAlpha"));
        oldColorPanel.setColor(getArguments().getInt("color"));
        newColorPanel.setColor(getArguments().getInt("color"));
        // Both panels start at the initial color, so tapping the old panel before any change
        // returns that color unchanged.
        colorPickerView.setColor(getArguments().getInt("color"), true);

        // Only the new panel follows the picker; the old panel keeps the starting color as a way
        // to choose it back.
        colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                newColorPanel.setColor(color);
            }
        });


        // There are no dialog buttons, so tapping one of the two panels is the only path that
        // calls the listener.
        oldColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorSelected(oldColorPanel.getColor());
                dismiss();
            }
        });
        newColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorSelected(newColorPanel.getColor());
                dismiss();
            }
        });

        return builder.create();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setShowAlpha(boolean showAlpha){
        // Merges into any existing argument bundle instead of replacing it, so setColor and
        // setShowAlpha can be called in either order and both values are kept.
        Bundle bundle = getArguments();
        if(bundle == null) bundle = new Bundle();

        bundle.putBoolean("showAlpha", showAlpha);

        setArguments(bundle);
    }

    /**
     * Stores the starting color with the same merge; onCreateDialog uses it for both panels and
     * the picker.
     */
    public void setColor(int color){
        Bundle bundle = getArguments();
        if(bundle == null) bundle = new Bundle();

        bundle.putInt("color", color);

        setArguments(bundle);
    }
}
