// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (firebase-config): what
// ensureInitialized() answers with.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    long getFetchTimeMillis();
}
