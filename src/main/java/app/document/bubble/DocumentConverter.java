/*
 * Builds the capture's document from an image-processing document through one static method, on a
 * holder class that cannot be instantiated.
 */
package app.document.bubble;

import android.content.Context;

import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

/**
 * Turns the documents of the document database into the documents handed to the caller.
 */
public final class DocumentConverter {

    private DocumentConverter() {
    }

    public static VDDocument convert(Context context, ValiDasDocument document) {
        // Only the id is copied; no other field of the source document reaches the result.
        return new VDDocument(document.getId());
    }
}
