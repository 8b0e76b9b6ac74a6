// Stand-in for Firebase Authentication's FirebaseUser: no real accounts, see stubs/ in README.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseUser {
    private final String email;
    private final String uid;

    FirebaseUser(String email) {
        this.email = email;
        // The same e-mail address always gets the same uid.
        this.uid = UUID.nameUUIDFromBytes(String.valueOf(email).toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }
}
