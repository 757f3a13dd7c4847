// Stand-in for Firebase's FirebaseApp (firebase-common): the default app, holding the application
// context that the other Firebase stand-ins use. The real library sets it up from a content provider
// of its own manifest; this one takes the running Application (ActivityThread.currentApplication),
// so a new Application (a new Robolectric test) gets a new default app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp getInstance() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            app = null;
        }
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        if (instance == null || instance.context != app) {
            instance = new FirebaseApp(app);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
