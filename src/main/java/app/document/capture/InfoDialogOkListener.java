/*
 * A click listener for the info dialog's button that leaves the closing to the fragment's
 * dismissInfoDialog, whichever button was pressed.
 */
package app.document.capture;

import android.content.DialogInterface;

/**
 * Closes the info dialog; detection, held while it shows, goes on.
 */
public class InfoDialogOkListener implements DialogInterface.OnClickListener {

    private final DocumentCaptureFragment<?, ?> fragment;

    public InfoDialogOkListener(DocumentCaptureFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismissInfoDialog();
    }
}
