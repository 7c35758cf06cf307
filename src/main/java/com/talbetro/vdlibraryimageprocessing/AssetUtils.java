/*
 * Turns a bundled asset into a real file path by copying its bytes into the app's files directory.
 * Failures come back as null after being logged, so callers check for null rather than catch an
 * exception.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;

import com.talbetro.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class AssetUtils {

    private AssetUtils() {
    }

    /**
     * Copies an asset of the app into its files folder, so that loaders that need a file path can
     * read it.
     *
     * @return the absolute path of the copy, or null if it could not be made
     */
    static String copyAsset(Context context, String assetName) {
        // The copy takes the asset's name, so every call writes the same file again.
        // FileOutputStream truncates that file first.
        File file = new File(context.getFilesDir(), assetName);
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream. With a non-empty buffer it blocks until at
            // least one byte arrives, so the loop ends only at the end.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("AssetUtils", e.getMessage(), e);
            return null;
        }
    }
}
