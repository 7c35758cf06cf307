// Stand-in for the Firebase app options (com.google.firebase:firebase-common), which are not served
// here: the application id, project id and storage bucket of an app.
package com.google.firebase;

public final class FirebaseOptions {

    private final String applicationId;
    private final String projectId;
    private final String storageBucket;

    private FirebaseOptions(String applicationId, String projectId, String storageBucket) {
        this.applicationId = applicationId;
        this.projectId = projectId;
        this.storageBucket = storageBucket;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public static final class Builder {

        private String applicationId;
        private String projectId;
        private String storageBucket;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        public FirebaseOptions build() {
            // Builds even without an application id; the real FirebaseOptions throws when the
            // application id is empty.
            return new FirebaseOptions(applicationId, projectId, storageBucket);
        }
    }
}
