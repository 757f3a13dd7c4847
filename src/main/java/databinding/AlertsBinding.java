/*
 * Gives the alerts tab's switches, location spinner, alert list, progress views and buttons as
 * final fields, found once by id; unlike the other bindings here, inflate can take a parent and
 * attach to it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.R;

/**
 * The views of layout "alerts" (the alerts tab), as view binding gives them.
 */
public final class AlertsBinding {
    private final View rootView;
    public final Switch alertSwitch;
    public final Switch locationAlertSwitch;
    public final CheckBox showAllCheckBox;
    public final Spinner locationSpinner;
    public final RecyclerView alertList;
    public final View progressLayout;
    public final TextView progressText;
    public final ImageButton infoButton;
    /**
     * Typed as View, so any kind of view with this id fits.
     */
    public final View currentLocationButton;
    public final TextView locationHintView;

    private AlertsBinding(View rootView) {
        this.rootView = rootView;
        alertSwitch = rootView.findViewById(R.id.alertSwitch);
        locationAlertSwitch = rootView.findViewById(R.id.locationAlertSwitch);
        showAllCheckBox = rootView.findViewById(R.id.showAllCheckBox);
        locationSpinner = rootView.findViewById(R.id.locationSpinner);
        alertList = rootView.findViewById(R.id.alertList);
        progressLayout = rootView.findViewById(R.id.progressLayout);
        progressText = rootView.findViewById(R.id.progressText);
        infoButton = rootView.findViewById(R.id.infoButton);
        currentLocationButton = rootView.findViewById(R.id.currentLocationButton);
        locationHintView = rootView.findViewById(R.id.locationHintView);
    }

    public View getRoot() {
        return rootView;
    }

    public static AlertsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the root's layout parameters are made for it, while attaching is
        // left to the step below; a null parent is allowed here.
        View root = inflater.inflate(R.layout.alerts, parent, false);
        // When attachToParent is true the parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Does no inflation; the view must already hold the alerts layout's ids, or the fields for
     * missing ids are null.
     */
    public static AlertsBinding bind(View rootView) {
        return new AlertsBinding(rootView);
    }
}
