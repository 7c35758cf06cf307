/*
 * Receives the result of the capture permission request as two separate callbacks, with the
 * fragment typed as Object.
 */
package com.talbetro.fragment.permission;

/**
 * Told whether the user granted the capture permissions; the argument is the capture fragment.
 */
public interface CapturePermissionListener {

    void onCapturePermissionsGranted(Object fragment);

    void onCapturePermissionsDenied(Object fragment);
}
