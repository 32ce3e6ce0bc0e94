// Stand-in for Google Sign-In, not the real library: the one local account.
// The server auth code is there only when the sign-in options asked for it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() { return serverAuthCode; }
}
