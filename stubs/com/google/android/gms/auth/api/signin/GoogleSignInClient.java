// Stand-in for Google Sign-In, not the real library: silent sign-in always succeeds with the one local account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = new GoogleSignInAccount(
                options.serverAuthClientId == null ? null : "local-server-auth-code");
        GoogleSignIn.lastAccount = account;
        return Tasks.forResult(account);
    }
}
