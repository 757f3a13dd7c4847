/*
 * Completion callback for one station's background observation fetch on the map picker. While the
 * dialog is showing, it gives the station a placeholder if it still has no observations. It then
 * posts a MapRefreshRunnable to the shared Handler, so markers and camera are redrawn on that
 * Handler's thread.
 */
package app.dialogs;

import android.os.Handler;

import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;

import java.util.List;

class MissingDataRunnable implements Runnable {
    final StationPickerMapDialog dialog;
    final Station station;
    final List stations;
    final Handler handler;

    @Override
    public void run() {
        if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
            // Without this placeholder, addStationMarkers would keep skipping the station, because
            // it draws only stations that have observations.
            if (station.getObservations() == null) {
                Observations observations = new Observations();
                observations.setSummary("No Data");
                Icon icon = observations.getIcon();
                icon.setBitmap(Icon.getPlaceholder(dialog.getContext()));
                station.setObservations(observations);
            }

            MapRefreshRunnable mapRefreshRunnable = new MapRefreshRunnable(this);
            handler.post(mapRefreshRunnable);
        }
    }

    MissingDataRunnable(StationPickerMapDialog stationPickerMapDialog, Station station, List stations, Handler handler) {
        this.dialog = stationPickerMapDialog;
        this.station = station;
        this.stations = stations;
        this.handler = handler;
    }
}
