// Stand-in for Firebase Auth, not the real library.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    public static AuthCredential getCredential(String serverAuthCode) { return new AuthCredential(serverAuthCode); }
}
