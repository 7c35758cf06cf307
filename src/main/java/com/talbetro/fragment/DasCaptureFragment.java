/*
 * Drives a capture screen's camera through the fragment lifecycle. onResume calls startCamera,
 * which checks the required device features and then the permissions. It then opens the camera,
 * asks for the permissions, or shows the permission dialog, and the permission result or the
 * dialog's positive button leads back to startCamera or to a new request. openCamera builds a
 * query from the subclass, opens the camera on the preview surface and attaches an internal
 * listener, the subclass's listener and, on restarts, a one-shot outcome listener. The camera
 * field and permissionPending together keep startCamera from opening twice or asking twice.
 */
package com.talbetro.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.CameraProperties;
import com.talbetro.camera.CameraQuery;
import com.talbetro.config.Configuration;
import com.talbetro.fragment.permission.CapturePermissionDialogListener;
import com.talbetro.fragment.permission.CapturePermissionListener;
import com.talbetro.fragment.requirement.HardwareRequirementListener;
import com.talbetro.lifecycle.DasViewModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the capture fragments. On resume it checks the hardware requirements and the capture permissions (asking
 * for them, and showing the fragment's permission dialog when they are refused), then opens the camera the subclass
 * queries for, shows its preview in the preview surface and hands its events to the subclass's camera listener.
 * On pause it frees the camera. Camera errors go to the exception listeners.
 *
 * @param <C> The configuration type.
 * @param <V> The view model type.
 */
public abstract class DasCaptureFragment<C extends Configuration, V extends DasViewModel<C>> extends DasFragment<C, V> {

    /**
     * The open camera, or null while there is none.
     */
    protected Camera camera;
    /**
     * Volatile, so a read on any thread sees the latest write; it is true only from the internal
     * onStarted until the next releaseCamera.
     */
    private volatile boolean cameraInitialized;
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop runs over
     * them; each loop sees the list as it was when the loop started.
     */
    private final List<CapturePermissionListener> permissionListeners = new CopyOnWriteArrayList<>();
    private final List<HardwareRequirementListener> requirementListeners = new CopyOnWriteArrayList<>();
    /**
     * Set while the permissions are being asked for or the permission dialog is out, so resuming doesn't ask again.
     */
    private boolean permissionPending;
    /**
     * Kept so onDestroy can dismiss the dialog if it is still showing; it is replaced each time
     * showPermissionDialog runs.
     */
    private AlertDialog permissionDialog;

    /**
     * @return The listener that gets this fragment's camera events; asked each time the camera opens.
     */
    protected abstract CameraListener getCameraListener();

    protected abstract String getCapturePermissionDialogPositiveButtonText();

    protected abstract String getCapturePermissionDialogNegativeButtonText();

    /**
     * onRequestPermissionsResult handles only results with this code and passes every other code
     * to the superclass.
     */
    protected abstract int getCapturePermissionRequestCode();

    /**
     * Every one of these must be granted before the camera opens; an empty array counts as
     * granted.
     */
    protected abstract String[] getCapturePermissions();

    /**
     * @return The TextureView or SurfaceView that shows the preview.
     */
    protected abstract View getPreviewSurface();

    /**
     * Called once for each dialog shown, and that one instance gets all the callbacks for the
     * dialog.
     */
    protected abstract CapturePermissionDialogListener createCapturePermissionDialogListener();

    /**
     * @return A builder holding the permission dialog's title and message; the buttons are added here.
     */
    protected abstract AlertDialog.Builder createPermissionDialogBuilder();

    /**
     * Sets which camera to open.
     */
    protected abstract void setCameraQueryArguments(CameraQuery query);

    /**
     * @return The device features (PackageManager feature names) the capture needs; none by default.
     */
    protected String[] getHardwareRequirements() {
        // An empty array means the feature check in startCamera always passes.
        return new String[0];
    }

    public void addCapturePermissionListener(CapturePermissionListener listener) {
        permissionListeners.add(listener);
    }

    public void removeCapturePermissionListener(CapturePermissionListener listener) {
        permissionListeners.remove(listener);
    }

    public void addHardwareRequirementListener(HardwareRequirementListener listener) {
        requirementListeners.add(listener);
    }

    public void removeHardwareRequirementListener(HardwareRequirementListener listener) {
        requirementListeners.remove(listener);
    }

    /**
     * @return Whether the camera has started since it was last opened.
     */
    public boolean isCameraInitialized() {
        return cameraInitialized;
    }

    /**
     * Closes the camera and opens it again.
     */
    public void restartCamera() {
        restartCamera(null);
    }

    /**
     * Closes the camera and opens it again; the action runs once it has started (true) or failed (false). When the
     * fragment isn't resumed, the camera opens on the next resume and the action runs with false.
     */
    public void restartCamera(final CameraAction action) {
        // The camera is always released, even when the fragment isn't resumed; reopening then
        // waits for onResume, whose startCamera finds camera null.
        runOnUiThread(() -> {
            releaseCamera();
            if (isResumed()) {
                openCamera(action);
            } else if (action != null) {
                action.execute(false);
            }
        });
    }

    /**
     * Back was pressed: the camera is freed at once (its frames, pictures and recording stop) before the activity
     * takes the fragment away.
     */
    public void handleBackPressed() {
        // onPause releases the camera again later, and with camera already null that second call
        // only clears the flag.
        releaseCamera();
    }

    /**
     * @return The size of the whole display in pixels, as it is turned now.
     */
    public Point getDisplaySize() {
        // Uses the activity when there is one, otherwise the context; with neither attached, a 0x0
        // point is returned, and getCorrectedDisplaySize passes it through unchanged. getRealSize
        // covers the whole display, system bars included.
        Context context = getActivity() != null ? getActivity() : getContext();
        Point size = new Point();
        if (context != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        }
        return size;
    }

    /**
     * @return The display size widened on one side to the preview's aspect ratio, so a preview of that size covers
     * the display and overflows it equally on both sides of that side (display 1080x1920, preview 2160x1080 turned to
     * portrait: 1080x2160). The display size while no preview size is known.
     */
    public Point getCorrectedDisplaySize() {
        Point display = getDisplaySize();
        // Copied to a local so the checks and reads below use one camera even if the field is
        // cleared meanwhile.
        Camera current = camera;
        CameraProperties properties = current != null ? current.getProperties() : null;
        // With no camera, no properties yet, or a zero display side, there is no ratio to match,
        // so the plain display size is returned.
        if (properties == null || display.x == 0 || display.y == 0) {
            return display;
        }
        int previewWidth = properties.getPreviewResolution().width;
        int previewHeight = properties.getPreviewResolution().height;
        // When the sensor rotation isn't a multiple of 180, the preview's width and height are
        // swapped so they line up with the display.
        if (current.getSensorRotation() % 180 != 0) {
            previewWidth = properties.getPreviewResolution().height;
            previewHeight = properties.getPreviewResolution().width;
        }
        // Compares aspect ratios by cross-multiplying in long, so there is no division and no
        // overflow. When the display is narrower than the preview, the height is kept and the
        // width grown; otherwise the width is kept and the height grown. For display 1080x1920 and
        // turned preview 1080x2160, 1080*2160 < 1920*1080 is false, so the width stays 1080 and
        // the height becomes 2160.
        if ((long) display.x * previewHeight < (long) display.y * previewWidth) {
            return new Point(Math.round((float) display.y * previewWidth / previewHeight), display.y);
        }
        return new Point(display.x, Math.round((float) display.x * previewHeight / previewWidth));
    }

    /**
     * @return The height of the system navigation bar in pixels, 0 when the system has none.
     */
    public int getNavBarHeight() {
        // Looks up the platform dimension by name at run time; getIdentifier returns 0 when the
        // resource doesn't exist.
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume tries again; startCamera returns at once while a camera is open or a
        // permission step is pending.
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on every pause frees the camera while the fragment is in the background, and
        // onResume opens it again.
        releaseCamera();
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog doesn't outlive the fragment.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are passed on unchanged.
        if (requestCode != getCapturePermissionRequestCode()) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Cleared before any branch, so neither the next resume nor the startCamera below is
        // blocked.
        permissionPending = false;
        if (grantResults.length == 0) {
            // The request was interrupted: the permissions are asked for again on the next resume.
            return;
        }
        // Every result must be granted; a single denial makes the whole request a denial.
        boolean granted = true;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            for (CapturePermissionListener listener : permissionListeners) {
                listener.onCapturePermissionsGranted(this);
            }
            // When the fragment isn't resumed, the next onResume opens the camera instead.
            if (isResumed()) {
                startCamera();
            }
        } else {
            for (CapturePermissionListener listener : permissionListeners) {
                listener.onCapturePermissionsDenied(this);
            }
            // showPermissionDialog sets permissionPending again, so no resume asks again while the
            // dialog is up.
            showPermissionDialog();
        }
    }

    private void startCamera() {
        // Prevents a second open and prevents asking again while a request or the dialog is
        // outstanding.
        if (camera != null || permissionPending) {
            return;
        }
        PackageManager packageManager = requireContext().getPackageManager();
        // One missing feature stops the start and notifies every requirement listener once;
        // nothing is tried again until the next resume.
        for (String feature : getHardwareRequirements()) {
            if (!packageManager.hasSystemFeature(feature)) {
                for (HardwareRequirementListener listener : requirementListeners) {
                    listener.onHardwareRequirementsFailed(this);
                }
                return;
            }
        }
        boolean granted = true;
        boolean refusedBefore = false;
        for (String permission : getCapturePermissions()) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // shouldShowRequestPermissionRationale is true after an earlier refusal, and then
                // the fragment's dialog is shown before the system prompt.
                refusedBefore |= shouldShowRequestPermissionRationale(permission);
            }
        }
        // Granted permissions open the camera; after a refusal the dialog comes first; otherwise,
        // as on a first launch, the system prompt is shown directly.
        if (granted) {
            openCamera(null);
        } else if (refusedBefore) {
            showPermissionDialog();
        } else {
            requestCapturePermissions();
        }
    }

    @SuppressWarnings("deprecation")
    private void requestCapturePermissions() {
        // Set before requesting, so a resume while the system prompt is up doesn't request again.
        permissionPending = true;
        requestPermissions(getCapturePermissions(), getCapturePermissionRequestCode());
    }

    private void showPermissionDialog() {
        // Marked pending so resumes wait for a button; with cancelable off, only a button can
        // close the dialog.
        permissionPending = true;
        final CapturePermissionDialogListener listener = createCapturePermissionDialogListener();
        permissionDialog = createPermissionDialogBuilder()
                .setCancelable(false)
                .setPositiveButton(getCapturePermissionDialogPositiveButtonText(), (dialog, which) -> {
                    // The listener is told first and then a fresh system request follows;
                    // permissionPending stays true through the handoff.
                    listener.onClickCapturePermissionsAccepted(permissionDialog);
                    requestCapturePermissions();
                })
                .setNegativeButton(getCapturePermissionDialogNegativeButtonText(), (dialog, which) -> {
                    // Clears pending without requesting, so the next resume runs startCamera's
                    // checks again.
                    permissionPending = false;
                    listener.onClickCapturePermissionsDenied(permissionDialog);
                })
                .create();
        // The show listener reads permissionDialog, which is assigned before show is called.
        permissionDialog.setOnShowListener(dialog -> listener.onCapturePermissionsShow(permissionDialog));
        permissionDialog.show();
    }

    private void openCamera(final CameraAction started) {
        // A new query is built each time, so the subclass's settings apply to every open, restarts
        // included.
        CameraQuery query = new CameraQuery();
        setCameraQueryArguments(query);
        // The internal listener marks the camera as initialized on start and hands errors to
        // notifyException.
        camera = Camera.open(requireActivity(), query, getPreviewSurface(), new CameraAdapter() {
            @Override
            public void onStarted(Camera camera) {
                cameraInitialized = true;
            }

            @Override
            public void onError(Camera camera, CameraException exception) {
                notifyException(exception);
            }
        });
        camera.addCameraListener(getCameraListener());
        if (started != null) {
            // Added last, so the action runs after the subclass's listener has seen the start.
            camera.addCameraListener(new CameraAdapter() {
                @Override
                public void onStarted(Camera camera) {
                    // Removes itself before running the action, so the action runs once whichever
                    // of start or error arrives first.
                    camera.removeCameraListener(this);
                    started.execute(true);
                }

                @Override
                public void onError(Camera camera, CameraException exception) {
                    camera.removeCameraListener(this);
                    started.execute(false);
                }
            });
        }
    }

    private void releaseCamera() {
        // Cleared first, even when no camera is open, so isCameraInitialized reports false from
        // here on.
        cameraInitialized = false;
        if (camera != null) {
            camera.release();
            // Nulling the field lets startCamera open a new camera on the next resume.
            camera = null;
        }
    }
}
