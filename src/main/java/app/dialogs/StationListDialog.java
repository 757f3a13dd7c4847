/*
 * Shows the stations from the host WeatherActivity's StationProvider as a scrollable list inside
 * an AlertDialog and lets the user pick one. onCreateDialog builds the RecyclerView and
 * StationAdapter. Once the dialog is shown, loadStationData starts background fetches for stations
 * without observations and sends each result through refreshStation, which loads weather icons and
 * notifies the shared adapter field so rows rebind. Tapping a row passes the station to
 * StationProvider.selectStation and dismisses the dialog, and the optional "currentStation"
 * argument marks the matching row.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;

import app.nws.ObservationLoader;
import app.util.DateParser;

import java.util.List;

public class StationListDialog extends DialogFragment {
    /**
     * Set in onCreateDialog and left null when the station list failed to load; both notify calls
     * check for null for that reason.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Called from the dialog's show listener. Stations that already hold observations are
     * refreshed right away. The rest are merged in the background by ObservationLoader with
     * refreshStation as the completion callback, so rows fill in as each fetch finishes. A null
     * list is ignored.
     */
    private void loadStationData(final List<Station> stations) {
        if (stations == null) {
            return;
        }
        for (final Station station : stations) {
            if (station.getObservations() == null) {
                ObservationLoader.mergeStationInBackground(station, new Runnable() {
                    @Override
                    public void run() {
                        refreshStation(station);
                    }
                });
            } else {
                refreshStation(station);
            }
        }
    }

    /**
     * Does nothing once the dialog is no longer showing, so late fetch callbacks leave a dismissed
     * dialog alone. A station with observations gets its icon loaded asynchronously, and the list
     * is notified again when the bitmap arrives. A station whose fetch produced nothing gets a "No
     * Data" observation with the placeholder icon, which also makes its row clickable, since
     * clicks ignore stations without observations.
     */
    private void refreshStation(Station station) {
        if (getDialog() != null && getDialog().isShowing()) {
            if (station.getObservations() != null ) {
                Icon icon = station.getObservations().getIcon();
                icon.loadAsync(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, getContext());
            } else {
                Observations observations = new Observations();
                observations.setSummary("No Data");
                Icon icon = observations.getIcon();
                icon.setBitmap(Icon.getPlaceholder(getContext()));
                station.setObservations(observations);
            }
            // Rebinds at once so the summary and values appear before the icon load completes.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Binds Station objects to station_card rows, reading observations straight from each Station,
     * so whatever gets merged into them shows on the next notifyDataSetChanged.
     */
    private class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> {
        private List<Station> stations;

        StationAdapter(List<Station> stations) {
            this.stations = stations;
        }

        @Override
        public void onBindViewHolder(StationViewHolder holder, int position) {
            Station station = stations.get(position);
            Units units = Units.getInstance();
            // A row whose station name equals the "currentStation" argument gets a suffix; for
            // example, a station named X shows as "X (Selected)".
            String currentStation = getArguments().getString("currentStation");
            if (currentStation != null && currentStation.equals(station.getName())) {
                holder.stationName.setText(station.getName() + " (Selected)");
            } else {
                holder.stationName.setText(station.getName());
            }
            // Distance uses the shared Units instance for both the value and the unit label; a
            // station without a distance shows "NA".
            holder.distance.setText(station.hasDistance() ? station.getDistanceIn(units) + " " + units.getDistanceUnit() : "NA");

            Observations observations = station.getObservations();
            // A station still waiting on its fetch shows only its name and distance; the other
            // views keep whatever the holder last displayed.
            if (observations == null) {
                return;
            }
            holder.summary.setText(observations.getSummary());
            holder.temp.setText(observations.hasTemperature() ? observations.getTemperatureIn(units) + units.getTemperatureUnitName() : "--");
            if (observations.hasWindSpeedValue()) {
                holder.wind.setText(String.valueOf(observations.getWindSpeedIn(units)));
                holder.windUnits.setText(units.getSpeedUnitName());
            } else {
                holder.wind.setText("--");
                holder.windUnits.setText(" ");
            }
            holder.windDir.setText(observations.hasValidWindDirection() ? observations.getWindDirectionShort() : "");
            holder.update.setText(station.hasObservations() ? station.formatTime() : "--");
            // Highlights the update time in red when the observation time, parsed by DateParser,
            // is not recent according to ObservationLoader.isRecent. Otherwise the background is
            // cleared, which a reused holder needs.
            if (station.hasObservations() && !ObservationLoader.isRecent(DateParser.parseDate(station.getObservations().getObservedAt()))) {
                holder.update.setBackgroundResource(R.color.red_highlight);
            } else {
                holder.update.setBackgroundColor(Color.TRANSPARENT);
            }

            Icon icon = observations.getIcon();
            // Until Icon.loadAsync finishes there is no bitmap, and the image view is left
            // unchanged.
            if (icon.hasBitmap()) {
                holder.icon.setImageBitmap(icon.getBitmap());
            }

        }

        @Override
        @NonNull
        public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.station_card, parent, false);
            final StationViewHolder holder = new StationViewHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null) {
                        return;
                    }
                    // The position is read at click time rather than captured at creation, and
                    // NO_POSITION, as during a pending layout change, is ignored.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Station station = stations.get(position);
                    // Stations without observations cannot be selected; placeholder "No Data"
                    // observations count as present.
                    if (station.getObservations() == null) {
                        return;
                    }
                    ((WeatherActivity) getActivity()).getStationProvider().selectStation(station);
                    dismiss();
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            return stations.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so RecyclerView reuses a
            // holder only for the same position.
            return position;
        }

        class StationViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView stationName;
            TextView summary;
            ImageView icon;
            TextView temp;
            TextView windLabel;
            TextView wind;
            TextView windUnits;
            TextView windDir;
            TextView distance;
            TextView update;

            StationViewHolder(View view) {
                super(view);
                rootView = view;
                stationName = view.findViewById(R.id.stationName);
                summary = view.findViewById(R.id.stationSummery);
                icon = view.findViewById(R.id.stationIcon);
                temp = view.findViewById(R.id.stationTemp);
                windLabel = view.findViewById(R.id.stationWindLabel);
                wind = view.findViewById(R.id.stationWind);
                windUnits = view.findViewById(R.id.stationWindUnits);
                windDir = view.findViewById(R.id.stationWindDir);
                distance = view.findViewById(R.id.stationDistance);
                update = view.findViewById(R.id.stationUpdate);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the host is WeatherActivity; the cast fails for any other activity.
        StationProvider provider = ((WeatherActivity) getActivity()).getStationProvider();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Station");
        List<Station> stations = provider.getStations();
        // With no station list, the dialog shows only an error message and adapter stays null.
        if (stations == null) {
            builder.setMessage("Error loading station list");
            return builder.create();
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.station_list, null);
        RecyclerView recyclerView = view.findViewById(R.id.stationList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new StationAdapter(stations);
        recyclerView.setAdapter(adapter);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (getActivity() == null) {
                    return;
                }
               StationListDialog.StationProvider provider= ((WeatherActivity) getActivity()).getStationProvider();

                loadStationData(provider.getStations());
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Implemented by the host: supplies the current station list and receives the user's choice
     * from both this list dialog and the map picker.
     */
    public interface StationProvider {
        List<Station> getStations();

        void selectStation(Station station);
    }
}
