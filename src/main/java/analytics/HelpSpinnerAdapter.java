/*
 * Spinner adapter that draws every row from spinner_layout, with a fixed title, the item's text,
 * an optional icon and an optional help button. The public constructor wraps the array in an
 * ArrayList and hands that list both to ArrayAdapter and to the items field. getView reads row
 * text from items, and replaceItems refills items and then the adapter's own storage before
 * redrawing. Tapping help loads the string helpResId from resources and shows it through the host
 * activity, which must be a DialogActivity.
 */
package analytics;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ui.DialogActivity;

import com.solriria.weatherhere.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class HelpSpinnerAdapter extends ArrayAdapter<String>
{

    private Activity activity;
    private ArrayList<String> items;
    private String title;
    private int iconRes;
    private int helpResId;

    public HelpSpinnerAdapter(Activity activity, int textViewResourceId, String[] objects, String title, int iconRes, int helpResId) {
        this(activity, textViewResourceId, new ArrayList<String>(Arrays.asList(objects)), title, iconRes, helpResId);
    }

    /**
     * Both items, which getView reads, and the ArrayAdapter storage, which sets getCount, are
     * refilled before notifyDataSetChanged, so row count and row text agree when the spinner
     * redraws.
     */
    public void replaceItems(String[] strings) {

        items.clear();
        Collections.addAll(items, strings);

        this.clear();
        for (String string : strings) {
            this.add(string);
        }
        notifyDataSetChanged();
    }


    /**
     * The same ArrayList goes to super and to items, so changes made through either reference show
     * up in the other.
     */
    private HelpSpinnerAdapter(Activity activity, int textViewResourceId, ArrayList<String> objects, String title, int iconRes, int helpResId) {
        super(activity, textViewResourceId, objects);

        this.activity = activity;
        this.items = objects;
        this.title = title;
        this.iconRes = iconRes;
        this.helpResId = helpResId;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call and convertView is never reused, so each row starts
        // from the layout's defaults.
        View row = inflater.inflate(R.layout.spinner_layout, parent, false);

        TextView titleText = (TextView) row.findViewById(R.id.spinnerTitle);
        titleText.setText(title);

        TextView dataText = (TextView) row.findViewById(R.id.spinnerText);
        dataText.setText(items.get(position));

        ImageView icon = (ImageView) row.findViewById(R.id.spinnerIcon);
        // -1 means no icon: the ImageView is removed with GONE rather than left blank, so the text
        // moves into its space.
        if (iconRes != -1)
            icon.setImageResource(iconRes);
        else
            icon.setVisibility(View.GONE);

        ImageView help = (ImageView) row.findViewById(R.id.spinnerHelp);
        // With helpResId -1 the button is hidden, so the listener below can't be reached and never
        // looks up resource -1.
        help.setVisibility(helpResId == -1 ? View.GONE : View.VISIBLE);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast throws ClassCastException on tap if the adapter was built with an
                // activity that is not a DialogActivity.
                String helpText = activity.getResources().getString(helpResId);
                ((DialogActivity)activity).showMessage("Help", helpText, 0);
            }
        });

        return row;
    }



}
