/*
 * A show listener that sets the text colour of the requirements dialog's positive button; it reads
 * the fragment field rather than its argument, so it belongs on that dialog.
 */
package app.document.capture;

import android.content.DialogInterface;

/**
 * Gives the requirements dialog's button the dialog button colour.
 */
public class DialogColorizer implements DialogInterface.OnShowListener {

    private final DocumentCaptureFragment<?, ?> fragment;

    public DialogColorizer(DocumentCaptureFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        fragment.requirementsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(fragment.dialogButtonColor);
    }
}
