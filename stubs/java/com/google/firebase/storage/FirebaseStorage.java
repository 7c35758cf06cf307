// Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which is a server and not
// served here. Uploads are stored as files under a local folder: the system property
// "firebase.storage.dir" (default: <java.io.tmpdir>/firebase-storage), then the app's storage
// bucket, then the reference's path.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private final File bucketFolder;

    private FirebaseStorage(File bucketFolder) {
        this.bucketFolder = bucketFolder;
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        String root = System.getProperty("firebase.storage.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "firebase-storage");
        // Without a bucket the folder here is named "null"; real Firebase Storage then refuses to
        // give a reference.
        return new FirebaseStorage(new File(root, String.valueOf(app.getOptions().getStorageBucket())));
    }

    /**
     * The root of the bucket.
     */
    public StorageReference getReference() {
        return new StorageReference(bucketFolder, "");
    }
}
