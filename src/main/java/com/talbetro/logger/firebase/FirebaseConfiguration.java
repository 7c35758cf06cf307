/*
 * Value holder given to VDLogger.addLogger for the Firebase logger; all six fields are public,
 * final and set only by the constructor, which accepts nulls without checking.
 */
package com.talbetro.logger.firebase;

/**
 * Where FirebaseLogger uploads its session files: the Firebase app, project and storage bucket,
 * the folder in the bucket, and the user the file names start with.
 */
public class FirebaseConfiguration {

    public final String userId;
    public final String verificationId;
    public final String appId;
    public final String projectId;
    public final String storageBucket;
    public final String folder;

    /**
     * The argument order matches the field order, and all are strings, so a swapped pair still
     * compiles.
     */
    public FirebaseConfiguration(String userId, String verificationId, String appId, String projectId,
                                 String storageBucket, String folder) {
        this.userId = userId;
        this.verificationId = verificationId;
        this.appId = appId;
        this.projectId = projectId;
        this.storageBucket = storageBucket;
        this.folder = folder;
    }
}
