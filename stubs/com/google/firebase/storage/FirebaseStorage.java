// Stand-in for Firebase Storage (Firebase is not served here): stored files are kept in a folder
// of this machine, named by the system property "firebase.storage.dir" (by default
// "firebase-storage" in the temp folder). A stored file's download URL is its file: URI.
package com.google.firebase.storage;

import java.io.File;
import java.net.URI;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath())));
    }

    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(new File(URI.create(url)));
    }
}
