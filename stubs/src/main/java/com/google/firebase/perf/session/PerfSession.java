// Stand-in for Firebase Performance's PerfSession (firebase-perf): the type that app.perf2's
// session listener receives; no member of it is called.
package com.google.firebase.perf.session;

public class PerfSession {
}
