// Stand-in for Firebase Authentication's FirebaseUser: no real accounts, see stubs/ in README.
package com.google.firebase.auth;

public class FirebaseUser {
    final String email;

    FirebaseUser(String email) {
        this.email = email;
    }
}
