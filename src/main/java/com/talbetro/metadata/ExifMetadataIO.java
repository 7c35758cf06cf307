/*
 * Both public methods build a user-comment string and hand it to write. write copies the JPEG to a
 * temporary file in the cache directory, since ExifInterface reads and saves through a file path.
 * It then sets the attributes, saves them and reads the rewritten file back as the result. An
 * IOException is logged, and the input array is returned unchanged. The temporary file is deleted
 * in every case.
 */
package com.talbetro.metadata;

import android.content.Context;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import com.talbetro.log.Log;
import com.talbetro.metadata.entities.ArtifactClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the Exif metadata of a captured JPEG: the capture library and its version, the device,
 * the time, what the image shows, and capture details (codes found on a document, whether a
 * selfie was taken alive). Bytes after the JPEG's end (the integrity hash) are kept. If the
 * bytes can't be rewritten, they are returned as they came.
 */
public final class ExifMetadataIO {

    private static final String TAG = ExifMetadataIO.class.getSimpleName();

    private ExifMetadataIO() {
    }

    public static byte[] writeDocumentCaptureMetadata(Context context, String version, byte[] jpeg,
                                                      Collection<?> foundCodes, ArtifactClass artifactClass) {
        // A null collection gives "foundCodes=", and a list of "A" and "B" gives "foundCodes=[A,
        // B]" through the list's toString.
        String codes = foundCodes == null ? "" : String.valueOf(foundCodes);
        return write(context, version, jpeg, artifactClass, "foundCodes=" + codes);
    }

    public static byte[] writePhotoSelfieCaptureMetadata(Context context, String sdkVersion, byte[] jpeg,
                                                         boolean selfieAlive) {
        // For example "selfieAlive=true"; the artifact class is always SELFIE here.
        return write(context, sdkVersion, jpeg, ArtifactClass.SELFIE, "selfieAlive=" + selfieAlive);
    }

    private static byte[] write(Context context, String version, byte[] jpeg, ArtifactClass artifactClass,
                                String comment) {
        File file = null;
        try {
            file = File.createTempFile("exif", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // The version is appended after the fixed prefix with one space.
            exif.setAttribute(ExifInterface.TAG_SOFTWARE, "com.talbetro " + version);
            exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
            exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
            // Exif's colon-separated date form in the device's default time zone; Locale.US keeps
            // the digits ASCII whatever the device locale.
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, artifactClass.getClassName());
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment);
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // On failure the caller gets the original bytes without the new metadata.
            return jpeg;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
