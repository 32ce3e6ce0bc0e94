// Stand-in for Firebase Auth, not the real library.
package com.google.firebase.auth;

public class AuthCredential {
    final String code;

    AuthCredential(String code) { this.code = code; }
}
