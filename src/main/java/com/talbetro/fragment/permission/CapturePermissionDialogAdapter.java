/*
 * Empty implementation of the three dialog events, so a listener can extend it and override only
 * the show or button callbacks it needs.
 */
package com.talbetro.fragment.permission;

import androidx.appcompat.app.AlertDialog;

/**
 * A {@link CapturePermissionDialogListener} that ignores every event; override the ones needed.
 */
public class CapturePermissionDialogAdapter implements CapturePermissionDialogListener {

    @Override
    public void onCapturePermissionsShow(AlertDialog dialog) {
    }

    @Override
    public void onClickCapturePermissionsAccepted(AlertDialog dialog) {
    }

    @Override
    public void onClickCapturePermissionsDenied(AlertDialog dialog) {
    }
}
