package com.solriria.weatherhere.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.alerts.AlertManager;
import com.solriria.weatherhere.model.WLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.dialogs.UpgradeDialog;
import ui.DialogActivity;
import ui.ForecastSource;

/**
 * The saved-locations page. The places live in the "locations" preferences: key
 * "index,lat,lon", value as WLocation.saveToPreferences writes it, and "defaultLocationID" holding
 * the default place's "lat,lon". The list is read again whenever the page is shown, since the
 * alerts page, the search box commands and LocationsImporter write the same file.
 */
public class LocationsFragment extends Fragment implements ForecastSource, LocationsArrayAdapter.StartDragListener {

    private final List<WLocation> locations = new ArrayList<>();
    private LocationsArrayAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private DialogActivity contentListener;
    private int selectedPosition = -1;

    /**
     * The saved places in their saved order, the default one marked.
     */
    public static WLocation[] getLocations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("locations", Context.MODE_PRIVATE);
        String defaultKey = prefs.getString("defaultLocationID", "");
        TreeMap<Integer, WLocation> sorted = new TreeMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            int comma = entry.getKey().indexOf(',');
            if (comma < 0) {
                continue; // defaultLocationID
            }
            WLocation location = new WLocation(entry.getKey().substring(comma + 1), (String) entry.getValue());
            location.setDefault(location.getKey().equals(defaultKey));
            sorted.put(Integer.parseInt(entry.getKey().substring(0, comma)), location);
        }
        return sorted.values().toArray(new WLocation[0]);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        contentListener = (DialogActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.locations, container, false);
        RecyclerView list = view.findViewById(R.id.locationList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new LocationsArrayAdapter(locations, this, this);
        list.setAdapter(adapter);
        itemTouchHelper = new ItemTouchHelper(new LocationsArrayAdapter.ReorderCallback());
        itemTouchHelper.attachToRecyclerView(list);
        onVisible(contentListener.getLocation());
        return view;
    }

    @Override
    public void onStartDrag(@NonNull RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    public WLocation getLocation(int position) {
        return locations.get(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * A place that was alerting is also taken off the alerts server.
     */
    public void removeLocation(int position) {
        WLocation removed = locations.remove(position);
        if (removed.isAlerting()) {
            AlertManager.sendLocationUpdate(getContext(), "delete", removed.getLocation());
        }
        adapter.notifyItemRemoved(position);
        saveLocations();
    }

    public void renameLocation(int position, String name) {
        locations.get(position).setName(name);
        adapter.notifyItemChanged(position);
        saveLocations();
    }

    /**
     * Rewrites the file: indexes 0..n-1 in the list's order, and the default place's key. The
     * default place is also written to the app's settings, where the widgets and the watch read it.
     */
    public void saveLocations() {
        SharedPreferences.Editor editor = requireContext().getSharedPreferences("locations", Context.MODE_PRIVATE).edit().clear();
        for (int i = 0; i < locations.size(); i++) {
            locations.get(i).saveToPreferences(editor, i);
            if (locations.get(i).isDefault()) {
                editor.putString("defaultLocationID", locations.get(i).getKey());
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("defaultLat", "" + locations.get(i).getLatitude())
                        .putString("defaultLon", "" + locations.get(i).getLongitude()).putString("defaultName", locations.get(i).getDisplayName()).apply();
            }
        }
        editor.apply();
    }

    /**
     * Shows the weather of a saved place; the host's load marks it in the list.
     */
    public void showLocation(Location location, String name, String fullDescription) {
        contentListener.onLocated(location);
        contentListener.setLocationName(name);
        contentListener.setDetails(fullDescription);
    }

    /**
     * Saves a new place at the end of the list and shows it. The free build keeps at most 3.
     */
    public void addLocation(Location location, String name, String description) {
        if (getResources().getBoolean(R.bool.is_free) && locations.size() >= 3) {
            new UpgradeDialog().withMessage(getString(R.string.free_location_limit)).show(getParentFragmentManager(), "upgrade");
            return;
        }
        WLocation added = new WLocation(location.getLatitude(), location.getLongitude(), name, description);
        locations.add(added);
        adapter.notifyItemInserted(locations.size() - 1);
        saveLocations();
        showLocation(added.getLocation(), added.getDisplayName(), added.getFullDescription());
    }

    /**
     * 43: the point picked on MapClickActivity, through AddLocationDialog's "Use Map".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 43 && resultCode == Activity.RESULT_OK && data != null) {
            addLocation(data.getParcelableExtra("location"), null, data.getStringExtra("desc"));
        }
    }

    @Override
    public String getName() {
        return "locations";
    }

    @Override
    public void load(Location location, boolean reload) {
        onVisible(location);
    }

    /**
     * Reads the list again and marks the place whose weather is shown.
     */
    @Override
    public void onVisible(Location location) {
        if (adapter == null) {
            return;
        }
        locations.clear();
        Collections.addAll(locations, getLocations(requireContext()));
        for (WLocation saved : locations) {
            saved.setActivated(GeoLocator.isSameLocation(saved.getLocation(), location));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void setNoContent() {
    }

    @Override
    public void setSearching() {
    }

    @Override
    public void toggleFilters() {
    }

    @Override
    public void closeFilters() {
    }

    @Override
    public boolean isFiltersOpen() {
        return false;
    }
}
