// Stand-in for Google Sign-In, not the real library.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * Holds only a null server client ID; the real constant also requests the Games scope.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

    final String serverAuthClientId;

    private GoogleSignInOptions(String serverAuthClientId) {
        this.serverAuthClientId = serverAuthClientId;
    }

    public static final class Builder {
        private String serverAuthClientId;

        public Builder(GoogleSignInOptions options) {
            serverAuthClientId = options.serverAuthClientId;
        }
        public Builder requestServerAuthCode(String serverClientId) { serverAuthClientId = serverClientId; return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(serverAuthClientId); }
    }
}
