/*
 * Implements the document capture screen and receives the detection library's callbacks, because
 * initDocumentSession registers this fragment as the library delegate. Detection results go to the
 * camera controller and to the frame state. The shutter and close buttons feed the same capture
 * and finish paths. startCaptureLoop clears the capturing flag so that frames are processed again,
 * and it schedules the shutter hint. splitCapture always yields the cropped image followed by the
 * whole image.
 */
package app.document.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;

import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition;
import com.talbetro.vdlibraryimageprocessing.ValiDas;

import app.document.controller.DocumentUiController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The document capture screen: the preview with the reference region, detection of the document
 * in it, the shutter button with its message, the info dialog and the close button.
 */
public class CaptureFragment extends DocumentCaptureFragment<VDDocumentConfiguration, DocumentClassificationViewModel>
        implements ValiDas.IValiDas {

    /**
     * The y offset is measured from the bottom and equals the root height minus the button top, so
     * the bubble sits on the button's top edge; e.g. a root of 2000 px and a button top of 1700
     * give 300.
     */
    private final Runnable showShutterMessage = new Runnable() {
        @Override
        public void run() {
            // Skipped when the button is off screen or the bubble already shows, so repeated posts
            // do not open a second one.
            if (shutterButton.isShown() && !documentInfoView.isShowing()) {
                documentInfoView.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                        rootView.getHeight() - shutterButton.getTop());
            }
        }
    };

    /**
     * The detection's results come to this fragment, which hands them to its current controller.
     */
    @Override
    public void initDocumentSession() {
        ValiDas.setDelegate(this);
    }

    /**
     * Lets detection take a picture again, and shows the shutter message after its delay while
     * the shutter button is shown.
     */
    @Override
    public void startCaptureLoop() {
        capturing = false;
        if (shutterButtonShown) {
            // Removing first keeps only one pending hint, so each loop restart resets the delay
            // instead of queuing another; shutterMessageDelay is in seconds, e.g. 3 becomes 3000
            // ms.
            handler.removeCallbacks(showShutterMessage);
            handler.postDelayed(showShutterMessage, shutterMessageDelay * 1000L);
        }
    }

    /**
     * The shutter button (when "shutterbuttonshow"), which takes the picture once its delay has
     * passed, and the info dialog (when "infoalertshow") on the obverse.
     */
    @Override
    public void setupViews() {
        rootView.setBackgroundColor(captureBackgroundColor);
        if (shutterButtonShown) {
            final GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(shutterBackgroundColor);
            // An 8-pixel border in the border colour surrounds an oval filled with the background
            // colour.
            shape.setStroke(8, shutterBorderColor);
            shutterButton.setBackground(shape);
            shutterButton.setVisibility(View.VISIBLE);
            shutterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A press is ignored until shutterReady is set and while capture is disabled;
                    // the hint is closed before the picture starts.
                    if (shutterReady && captureEnabled.get()) {
                        documentInfoView.dismiss();
                        cameraController.capture();
                    }
                }
            });
        }
        // The dialog is shown only for the obverse face, so it does not appear again when the
        // reverse is set up.
        if (infoAlertShown && viewModel.getDocumentFace() == DocumentFace.OBVERSE) {
            infoDialog.show();
        }
    }

    /**
     * The reference region in picture coordinates: the document fills it when it is detected.
     */
    @Override
    public Rect findDocumentRect(byte[] image, VDEnums.VDCaptureType captureType) {
        // The image and capture type are ignored, so the crop is always the frame that the user
        // aligned the document to.
        return getRescaledReferenceRect();
    }

    /**
     * The image cut to the document's rectangle (kept within the image), then the whole image.
     */
    @Override
    public List<byte[]> splitCapture(byte[] imageBytes, Rect cropRect, boolean isSourcePortrait) {
        final List<byte[]> images = new ArrayList<>();
        final Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        // intersect clips cut to the crop rectangle in place and returns false when they don't
        // overlap; then, or with no crop, the uncut bytes go first. E.g. a 4000x3000 picture with
        // crop (3500,200,4500,1000) gives cut (3500,200,4000,1000).
        final Rect cut = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (cropRect == null || !cut.intersect(cropRect)) {
            images.add(imageBytes);
        } else {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The cut is re-encoded as JPEG at quality 90; the list always holds two entries, the
            // cut first and the whole image second.
            Bitmap.createBitmap(image, cut.left, cut.top, cut.width(), cut.height())
                    .compress(Bitmap.CompressFormat.JPEG, 90, stream);
            images.add(stream.toByteArray());
        }
        images.add(imageBytes);
        return images;
    }

    /**
     * Ends the capture unsuccessfully.
     */
    @Override
    public void onCloseButtonPressed() {
        // Disabling first stops frame processing and shutter presses before the finish broadcast
        // with false goes out.
        captureEnabled.set(false);
        sendFinishBroadcast(false);
    }

    @Override
    public void documentDetected(VDConstantDefinition.AnalysisType type) {
        // Passes the detection to the camera controller, which decides whether a picture is taken.
        cameraController.onDocumentDetected();
    }

    /**
     * The frame turns red when the document is too close, blue when too far, green when it fits.
     */
    @Override
    public void templateDistance(VDConstantDefinition.TemplateProximity proximity) {
        // Kept in a field, then mapped: EXTREMELY_FAR gives STATE_VERY_FAR, EXTREMELY_CLOSE gives
        // STATE_VERY_CLOSE, and any other proximity gives STATE_OK.
        templateProximity = proximity;
        uiController.updateState(proximity == VDConstantDefinition.TemplateProximity.EXTREMELY_FAR ? DocumentUiController.STATE_VERY_FAR
                : proximity == VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE ? DocumentUiController.STATE_VERY_CLOSE
                : DocumentUiController.STATE_OK, referenceRegion, getDisplaySize());
    }

    /**
     * The remaining delegate callbacks are required by the interface and do nothing here.
     */
    @Override
    public void brightDetected(List<Rect> glarePos) {
    }

    @Override
    public void documentDetectionProgressPercentage(int percentage) {
    }

    @Override
    public void documentTypeFound(List<String> possibleDocumentTypes) {
    }

    @Override
    public void faceDetected() {
    }

    @Override
    public void faceLost() {
    }

    @Override
    public void finishedFpsCalculation(double fixedFps, double fps) {
    }
}
