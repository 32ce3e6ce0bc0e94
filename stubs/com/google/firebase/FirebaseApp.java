// Stand-in for Firebase core (com.google.firebase.FirebaseApp), not the real library.
// The real app is set up with the application's context by Firebase's own content provider before
// the app's code runs; here the context is the process's current application.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private final Context context;

    private FirebaseApp(Context context) { this.context = context; }

    public static FirebaseApp getInstance() {
        try {
            return new FirebaseApp((Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Context getApplicationContext() { return context; }
}
