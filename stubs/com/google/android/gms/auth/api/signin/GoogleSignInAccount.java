// Stand-in for Google Sign-In, not the real library: the one local account.
// The id token and server auth code are there only when the sign-in options asked for them.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken, serverAuthCode;

    GoogleSignInAccount(String idToken, String serverAuthCode) {
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getIdToken() { return idToken; }
    public String getServerAuthCode() { return serverAuthCode; }
}
