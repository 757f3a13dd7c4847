/*
 * Holds the views of the alert_content layout, each found once by id under the root passed to
 * bind; AlertBinding makes it from its content view, so no inflate is offered here.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import com.solriria.weatherhere.R;

/**
 * The views of layout "alert_content", the fields of one alert inside layout "alert".
 */
public final class AlertContentBinding {
    private final View rootView;
    public final View detailsLayout;
    public final TextView titleLabel;
    public final TextView title;
    public final TextView areaDesc;
    public final TextView severity;
    public final TextView urgency;
    public final TextView effective;
    public final TextView endTimeLabel;
    public final TextView endTime;
    public final TextView description;
    public final TextView instructionLabel;
    public final TextView instruction;

    /**
     * findViewById returns null for an id the tree lacks, so that field stays null rather than
     * failing here; a null rootView fails at the first lookup.
     */
    private AlertContentBinding(View rootView) {
        this.rootView = rootView;
        detailsLayout = rootView.findViewById(R.id.detailsLayout);
        titleLabel = rootView.findViewById(R.id.titleLabel);
        title = rootView.findViewById(R.id.title);
        areaDesc = rootView.findViewById(R.id.areaDesc);
        severity = rootView.findViewById(R.id.severity);
        urgency = rootView.findViewById(R.id.urgency);
        effective = rootView.findViewById(R.id.effective);
        endTimeLabel = rootView.findViewById(R.id.endTimeLabel);
        endTime = rootView.findViewById(R.id.endTime);
        description = rootView.findViewById(R.id.description);
        instructionLabel = rootView.findViewById(R.id.instructionLabel);
        instruction = rootView.findViewById(R.id.instruction);
    }

    /**
     * The view given to bind, the same object the fields were looked up in.
     */
    public View getRoot() {
        return rootView;
    }

    /**
     * Each call builds a new binding and repeats every lookup.
     */
    public static AlertContentBinding bind(View rootView) {
        return new AlertContentBinding(rootView);
    }
}
