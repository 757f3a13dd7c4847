/*
 * Redraws station markers and refits the map camera for the station list held by its
 * MissingDataRunnable, but only while the picker dialog is still showing.
 */
package app.dialogs;

class MapRefreshRunnable implements Runnable {
    final MissingDataRunnable outer;

    @Override
    public void run() {
        if (outer.dialog.getDialog() != null && outer.dialog.getDialog().isShowing()) {
            outer.dialog.addStationMarkers(outer.stations);
            outer.dialog.moveCamera(outer.stations);
        }
    }

    MapRefreshRunnable(MissingDataRunnable missingDataRunnable) {
        this.outer = missingDataRunnable;
    }
}
