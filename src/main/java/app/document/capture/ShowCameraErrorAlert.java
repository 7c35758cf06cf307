/*
 * A runnable that holds the alert style and texts, builds the camera error dialog through the
 * fragment's builder, stores it in alertDialog and shows it. The message is parsed as HTML, using
 * legacy mode.
 */
package app.document.capture;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;

/**
 * Shows the camera error; its button reports the camera failure, which ends the capture
 * unsuccessfully.
 */
public class ShowCameraErrorAlert implements Runnable {

    private final DocumentCaptureFragment<?, ?> fragment;
    private final String style;
    private final String message;
    private final String title;
    private final String button;

    public ShowCameraErrorAlert(DocumentCaptureFragment<?, ?> fragment, String style, String message, String title, String button) {
        this.fragment = fragment;
        this.style = style;
        this.message = message;
        this.title = title;
        this.button = button;
    }

    @Override
    public void run() {
        // Not cancellable, so back presses and outside touches leave it open; its single button is
        // the only way to close it, and that button always sends the failure broadcast.
        final AlertDialog dialog = fragment.createDialogBuilder(style)
                .setTitle(title)
                .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the broadcast; requireContext throws if
                        // the fragment is no longer attached by then.
                        dialog.dismiss();
                        VeridasPackageBroadcastHelper.INSTANCE.send(fragment.requireContext(),
                                new Intent("com.veridas.documentCapture.dialogFragment.cameraFailure"));
                    }
                })
                .create();
        // Stored before show, so the fragment holds the dialog and can reach it later.
        fragment.alertDialog = dialog;
        dialog.show();
    }
}
