/*
 * A show listener that sets the text colour of the info dialog's positive button; it reads the
 * fragment's infoDialog field rather than its argument, so it belongs on that dialog.
 */
package app.document.capture;

import android.content.DialogInterface;

/**
 * Gives the info dialog's button the dialog button colour.
 */
public class InfoDialogColorizer implements DialogInterface.OnShowListener {

    private final DocumentCaptureFragment<?, ?> fragment;

    public InfoDialogColorizer(DocumentCaptureFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        fragment.infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(fragment.dialogButtonColor);
    }
}
