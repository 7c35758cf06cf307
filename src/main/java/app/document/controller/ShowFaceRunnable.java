/*
 * Runs showFace on the UI thread with a fixed id and face. Obverse with a passport-type id shows
 * the passport text, other obverse cases show the obverse text, and false always shows the reverse
 * text.
 */
package app.document.controller;

/**
 * Shows the hint for one face of a document (a null id: any candidate).
 */
public class ShowFaceRunnable implements Runnable {

    private final DocumentUiController controller;
    private final String documentId;
    private final boolean obverse;

    public ShowFaceRunnable(DocumentUiController controller, String documentId, boolean obverse) {
        this.controller = controller;
        this.documentId = documentId;
        this.obverse = obverse;
    }

    @Override
    public void run() {
        controller.showFace(documentId, obverse);
    }
}
