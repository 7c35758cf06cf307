// Stand-in for a Firebase Storage upload (com.google.firebase:firebase-storage), which is not served
// here: copies the file at once and answers through a served play-services Task, with success, or
// with the failure when the file can't be read or written.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadTask {

    private final Task<TaskSnapshot> task;

    private UploadTask(Task<TaskSnapshot> task) {
        this.task = task;
    }

    static UploadTask upload(File source, File target) {
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new TaskSnapshot()));
        } catch (IOException | RuntimeException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    /**
     * The listener is called on the main thread once the upload succeeded.
     */
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        // Returns the inner Task, not this upload; the real method returns the UploadTask itself
        // for chaining.
        return task.addOnSuccessListener(listener);
    }

    /**
     * The state of a finished upload.
     */
    public static class TaskSnapshot {
    }
}
