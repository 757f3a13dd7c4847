/*
 * Forwards the app-state callback to PerfMonitor.handleAppStateCallback.
 */
package app.perf;

public final class PerfAppStateCallback implements com.google.firebase.perf.application.a_2.a_3 {
    @Override
    public void a() {
        PerfMonitor.handleAppStateCallback();
    }
}
