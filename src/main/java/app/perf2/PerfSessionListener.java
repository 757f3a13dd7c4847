/*
 * Callback interface that receives a Firebase Performance PerfSession through onPerfSession.
 */
package app.perf2;

import com.google.firebase.perf.session.PerfSession;

public interface PerfSessionListener {
  void onPerfSession(PerfSession session);
}
