/*
 * Gathers the status texts, logging switches and log action buttons of the alert_dashboard layout
 * into final fields, so code that drives the dashboard reads them without repeated lookups;
 * inflate makes a new tree with no parent, bind wraps one that exists.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.solriria.weatherhere.R;

/**
 * The views of layout "alert_dashboard" (the alerts debug dashboard), as view binding gives them.
 */
public final class AlertDashboardBinding {
    private final View rootView;
    public final TextView tokenText;
    public final TextView serviceStatusText;
    public final TextView locationText;
    public final TextView registrationStatusText;
    public final TextView logText;
    public final TextView logTitleText;
    public final Switch fileLoggingSwitch;
    public final Switch logUploadSwitch;
    public final Button refreshButton;
    public final Button viewLogButton;
    public final Button clearLogButton;
    public final Button uploadLogButton;
    public final Button deleteServerLogButton;
    public final Button emailLogButton;

    /**
     * All lookups run here, once; the fields then point at these view objects for the binding's
     * whole life, so a tree inflated again needs a new binding.
     */
    private AlertDashboardBinding(View rootView) {
        this.rootView = rootView;
        tokenText = rootView.findViewById(R.id.tokenText);
        serviceStatusText = rootView.findViewById(R.id.serviceStatusText);
        locationText = rootView.findViewById(R.id.locationText);
        registrationStatusText = rootView.findViewById(R.id.registrationStatusText);
        logText = rootView.findViewById(R.id.logText);
        logTitleText = rootView.findViewById(R.id.logTitleText);
        fileLoggingSwitch = rootView.findViewById(R.id.fileLoggingSwitch);
        logUploadSwitch = rootView.findViewById(R.id.logUploadSwitch);
        refreshButton = rootView.findViewById(R.id.refreshButton);
        viewLogButton = rootView.findViewById(R.id.viewLogButton);
        clearLogButton = rootView.findViewById(R.id.clearLogButton);
        uploadLogButton = rootView.findViewById(R.id.uploadLogButton);
        deleteServerLogButton = rootView.findViewById(R.id.deleteServerLogButton);
        emailLogButton = rootView.findViewById(R.id.emailLogButton);
    }

    /**
     * The caller must place this view itself, since inflate attaches it to no parent.
     */
    public View getRoot() {
        return rootView;
    }

    public static AlertDashboardBinding inflate(LayoutInflater inflater) {
        // With a null parent the root's layout_ attributes from the XML are not applied until the
        // caller adds it to a container.
        return bind(inflater.inflate(R.layout.alert_dashboard, null, false));
    }

    public static AlertDashboardBinding bind(View rootView) {
        return new AlertDashboardBinding(rootView);
    }
}
