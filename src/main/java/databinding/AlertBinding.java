/*
 * Finds each view of the alert layout once, in the constructor, and keeps it in a final field;
 * inflate builds the layout without a parent, bind wraps a view tree that already exists, and the
 * caller puts getRoot on screen.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solriria.weatherhere.R;

/**
 * The views of layout "alert" (one alert's details), as view binding gives them; the included
 * layout "alert_content" is the field content.
 */
public final class AlertBinding {
    private final View rootView;
    public final Toolbar toolbar;
    public final TextView message;
    public final Button mapButton;
    public final AlertContentBinding content;

    private AlertBinding(View rootView) {
        this.rootView = rootView;
        toolbar = rootView.findViewById(R.id.toolbar);
        message = rootView.findViewById(R.id.message);
        mapButton = rootView.findViewById(R.id.mapButton);
        // The view with id content must exist, since the nested binding looks up its own fields
        // inside it.
        content = AlertContentBinding.bind(rootView.findViewById(R.id.content));
    }

    public View getRoot() {
        return rootView;
    }

    public static AlertBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.alert, null, false));
    }

    public static AlertBinding bind(View rootView) {
        return new AlertBinding(rootView);
    }
}
