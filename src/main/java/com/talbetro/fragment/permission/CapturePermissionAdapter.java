/*
 * Empty implementation of both permission results, so a listener can extend it and react to just
 * one, such as the denial.
 */
package com.talbetro.fragment.permission;

/**
 * A {@link CapturePermissionListener} that ignores both events; override the ones needed.
 */
public class CapturePermissionAdapter implements CapturePermissionListener {

    @Override
    public void onCapturePermissionsGranted(Object fragment) {
    }

    @Override
    public void onCapturePermissionsDenied(Object fragment) {
    }
}
