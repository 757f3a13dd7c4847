/*
 * Shows a title and text in an AlertDialog with an Ok button, choosing the body layout from the
 * "textSize" argument set by newInstance. A value of 0 gives a plain message, and 2 gives
 * label/value rows built by buildDetailRows. Any other value gives a scrollable TextView with its
 * web URLs made clickable.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class TextDialog extends DialogFragment {

    /**
     * Each line becomes one row. A line with a tab after at least one character splits into a
     * label (before the first tab) and a value (the rest), laid out in two equal-weight columns.
     * Other lines, including ones that start with a tab, show as a single title line. For example,
     * "Humidity<tab>45%" gives label "Humidity" and value "45%".
     */
    private LinearLayout buildDetailRows(String[] rows) {
        LinearLayout parentLayout = new LinearLayout(getActivity());
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        float scale = getActivity().getResources().getDisplayMetrics().density;
        // Padding is 4 dp in pixels. At density 2.0 it is 8 px, so the column gets 16 px above and
        // 8 px below, and each row gets 40 px side insets.
        int padding = (int)(4*scale);
        parentLayout.setPadding(0, padding * 2, 0, padding);
        for(String row: rows){
            LinearLayout rowLayout = new LinearLayout(getActivity());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The negative top padding pulls each row up by one padding unit, tightening the gap
            // between rows.
            rowLayout.setPadding(padding * 5, -padding, padding*5, 0);
            int index = row.indexOf("\t");
            if(index > 0){
                // text layout
                TextView labelView = new TextView(getActivity());
                TextView valueView = new TextView(getActivity());
                labelView.setTextAppearance(getActivity(), android.R.style.TextAppearance_DialogWindowTitle);
                valueView.setTextAppearance(getActivity(), android.R.style.TextAppearance_DialogWindowTitle);
                labelView.setText(row.substring(0, index));
                valueView.append(row.substring(index + 1));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                rowLayout.addView(labelView, params);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                // The value column starts five padding units to the right of the label column.
                params.leftMargin = padding * 5;
                rowLayout.addView(valueView, params);

            } else {
                // title layout
                TextView titleView = new TextView(getActivity());
                titleView.setTextAppearance(getActivity(), android.R.style.TextAppearance_DialogWindowTitle);
                titleView.setText(row);
                rowLayout.addView(titleView);
            }
            parentLayout.addView(rowLayout);
        }
        return parentLayout;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (getArguments().getString("title") != null) {
            builder.setTitle(getArguments().getString("title"));
        }
        // getInt returns 0 when the key is absent, so missing arguments fall back to the plain
        // message.
        if (getArguments().getInt("textSize") == 0) {
            builder.setMessage(getArguments().getString("text"));
        } else {
            ScrollView scrollView = new ScrollView(getActivity());
            if(getArguments().getInt("textSize") == 2){

                // Rows are split on newlines. When the arguments come from newInstance the text is
                // never null here, since newInstance substitutes "Not Available".
                scrollView.addView(buildDetailRows(getArguments().getString("text").split("\n")));
            } else {
                final float scale = getActivity().getResources().getDisplayMetrics().density;
                int padding = (int) (5 * scale);

                TextView tv = new TextView(getActivity());
                tv.setTextAppearance(getActivity(), android.R.style.TextAppearance);
                tv.setPadding(padding * 2, padding, padding * 2, 0);
                tv.setText(getArguments().getString("text"));
                // Only web URLs become clickable; other link kinds stay plain text.
                Linkify.addLinks(tv, Linkify.WEB_URLS);
                scrollView.addView(tv);
            }


            builder.setView(scrollView);
        }
        builder.setPositiveButton("Ok", null);
        return builder.create();
    }

    /**
     * Configures this instance rather than creating a new one, and returns it for chaining. A null
     * title means the dialog is built with no title.
     */
    public DialogFragment newInstance(String title, String text, int textSize) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text == null ? "Not Available" : text);
        args.putInt("textSize", textSize);
        setArguments(args);
        return this;
    }

}
