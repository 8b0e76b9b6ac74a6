// Stand-in for Firebase Cloud Storage's FirebaseStorage: local files, see stubs/ in README.
package com.google.firebase.storage;

import java.io.File;

/**
 * Objects are files under the folder named by the system property "firebase.storage.dir"
 * (default: java.io.tmpdir + "/firebase-storage"), at their object path.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File objectFile(String path) {
        String dir = System.getProperty("firebase.storage.dir",
                System.getProperty("java.io.tmpdir") + "/firebase-storage");
        return new File(dir, path);
    }
}
