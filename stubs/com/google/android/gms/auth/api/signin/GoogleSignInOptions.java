// Stand-in for Google Sign-In, not the real library.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, null);

    final String idTokenClientId, serverAuthClientId;

    private GoogleSignInOptions(String idTokenClientId, String serverAuthClientId) {
        this.idTokenClientId = idTokenClientId;
        this.serverAuthClientId = serverAuthClientId;
    }

    public static final class Builder {
        private String idTokenClientId, serverAuthClientId;

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            serverAuthClientId = options.serverAuthClientId;
        }
        public Builder requestIdToken(String serverClientId) { idTokenClientId = serverClientId; return this; }
        public Builder requestServerAuthCode(String serverClientId) { serverAuthClientId = serverClientId; return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(idTokenClientId, serverAuthClientId); }
    }
}
