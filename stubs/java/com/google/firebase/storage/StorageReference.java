// Stand-in for a Firebase Storage reference (com.google.firebase:firebase-storage), which is not
// served here: a path in the bucket folder of the FirebaseStorage stand-in.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {

    private final File bucketFolder;
    private final String path;

    StorageReference(File bucketFolder, String path) {
        this.bucketFolder = bucketFolder;
        this.path = path;
    }

    /**
     * The reference at a path below this one ("a/b.txt").
     */
    public StorageReference child(String pathString) {
        // Joined as given; the real child refuses an empty path and normalises repeated slashes.
        return new StorageReference(bucketFolder, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Copies a local file to this reference's place in the bucket folder.
     */
    public UploadTask putFile(Uri uri) {
        return UploadTask.upload(new File(uri.getPath()), new File(bucketFolder, path));
    }
}
