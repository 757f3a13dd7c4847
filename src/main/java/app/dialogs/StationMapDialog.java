/*
 * Shows a full-screen dialog with a map centered on one location, marked with an optional label
 * and details. The map fragment is created with the dialog, asked for its map in the constructor,
 * and attached as a child in onCreateView. onMapReady stores the map, reads the location, label
 * and details from the arguments, drops a marker and moves the camera in close. Tapping the
 * marker's info window closes the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solriria.weatherhere.R;

public class StationMapDialog extends DialogFragment implements OnMapReadyCallback {

    /**
     * Created with the dialog so getMapAsync can be registered in the constructor; onCreateView
     * attaches it into the stationMapView container.
     */
    private SupportMapFragment mapFragment = new SupportMapFragment();
    /**
     * Null until onMapReady; addMarker and moveCamera both use it and are called only from
     * onMapReady.
     */
    private GoogleMap map;

    public StationMapDialog(){
        mapFragment.getMapAsync(this);
    }

    /**
     * Title and snippet are set only when given, and the info window opens on its own only when
     * there is text to show.
     */
    private void addMarker(String label, String details, LatLng location){
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        if(label != null) markerOptions.title(label);
        if(details != null) markerOptions.snippet(details);
        Marker marker = map.addMarker(markerOptions);

        if(label != null || details != null) marker.showInfoWindow();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The window exists only once the dialog is created, so it is stretched to fill the screen
        // in both directions here.
        final Dialog dialog = getDialog();

        //noinspection ConstantConditions
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.station_map, container, false);

        // Added through the child fragment manager so the map is tied to this dialog's lifecycle.
        getChildFragmentManager().beginTransaction().add(R.id.stationMapView, mapFragment).commit();

        // No dimming behind the dialog and no title bar.
        //noinspection ConstantConditions
        if(getDialog().getWindow() != null)
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A window feature must be requested before content is set, and the dialog's content is
        // set after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return v;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        map.getUiSettings().setZoomControlsEnabled(true);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Dismiss on a later pass of the message loop.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        });

        Bundle args = getArguments();

        // Without arguments or a location the map keeps its default view and shows no marker.
        if (args != null) {

            Location location = args.getParcelable("location");

            if (location != null) {

                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                addMarker(args.getString("label"), args.getString("details"), latLng);
                moveCamera(latLng);
            }

        }
    }

    private void moveCamera(LatLng coordinate) {
        // Jumps without animation to the coordinate at zoom level 18.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 18));
    }
}
