/*
 * Callbacks around the refused-permission dialog, one when it is shown and one per button, each
 * given the dialog itself so the listener can act on that dialog.
 */
package com.talbetro.fragment.permission;

import androidx.appcompat.app.AlertDialog;

/**
 * Events of the dialog a capture fragment shows when the capture permissions are refused.
 */
public interface CapturePermissionDialogListener {

    void onCapturePermissionsShow(AlertDialog dialog);

    /**
     * The positive button: the permissions are asked for again.
     */
    void onClickCapturePermissionsAccepted(AlertDialog dialog);

    /**
     * The negative button: the user gives up.
     */
    void onClickCapturePermissionsDenied(AlertDialog dialog);
}
