// Stand-in for Firebase Auth, not the real library: signing in with a credential always succeeds and
// makes the one local user, whose id comes from the credential's code.
package com.google.firebase.auth;

import android.content.Context;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return instance; }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        currentUser = new FirebaseUser("uid-" + credential.code, "Jugador",
                Uri.parse("android.resource://" + context.getPackageName() + "/drawable/avatar"));
        return Tasks.forResult(new AuthResult() {});
    }

    public FirebaseUser getCurrentUser() { return currentUser; }
}
