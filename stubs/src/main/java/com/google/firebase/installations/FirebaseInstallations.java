// Stand-in for Firebase Installations' FirebaseInstallations (firebase-installations): the
// installation id is 22 random URL-safe base64 characters, made once and kept in preferences.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;
    private final FirebaseApp app;
    private final SharedPreferences prefs;

    private FirebaseInstallations(FirebaseApp app) {
        this.app = app;
        prefs = app.getApplicationContext().getSharedPreferences("com.google.firebase.installations", Context.MODE_PRIVATE);
    }

    /** One instance per default FirebaseApp. */
    public static synchronized FirebaseInstallations getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstallations(app);
        }
        return instance;
    }

    public synchronized Task<String> getId() {
        String id = prefs.getString("fid", null);
        if (id == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            prefs.edit().putString("fid", id).apply();
        }
        // The task comes back already complete here, while the library's getId task can finish
        // later, once the id has been read or made off the calling thread.
        return Tasks.forResult(id);
    }
}
