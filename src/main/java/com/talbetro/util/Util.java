/*
 * Writes captured image and video bytes to uniquely named files in the app's files directory and
 * returns their absolute paths. It also reads a file back whole and deletes a file tree. The two
 * save methods differ only in the extension they pass to one shared writer.
 */
package com.talbetro.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File helpers for captured images and videos, kept in the app's private files directory.
 */
public final class Util {

    private Util() {
    }

    /**
     * Writes a JPEG to a new file in the app's private files directory.
     *
     * @param suffix Part of the file name that tells the kind of image, e.g. "full" or "frame".
     * @return The absolute path of the file.
     */
    public static String saveJpgInPrivateLocation(Context context, byte[] data, String suffix) throws IOException {
        return saveInPrivateLocation(context, data, suffix, ".jpg");
    }

    /**
     * Writes a video to a new file in the app's private files directory.
     *
     * @return The absolute path of the file.
     */
    public static String saveMp4InPrivateLocation(Context context, byte[] data, String suffix) throws IOException {
        return saveInPrivateLocation(context, data, suffix, ".mp4");
    }

    private static String saveInPrivateLocation(Context context, byte[] data, String suffix, String extension)
            throws IOException {
        // createTempFile puts a generated unique part between the "capture_<suffix>_" prefix and
        // the extension, so two saves with the same suffix never overwrite each other.
        File file = File.createTempFile("capture_" + suffix + "_", extension, context.getFilesDir());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getAbsolutePath();
    }

    public static byte[] fileToByteArray(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        // listFiles gives null for a plain file, which ends the recursion there. Children are
        // deleted first because a directory that still has entries cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
