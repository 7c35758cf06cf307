/*
 * Finds the capture screen's views once in the constructor and reads the hint texts and frame
 * colours from the configuration. The public methods wrap each view change in runOnUiThread, so
 * any thread may call them. The package-private show methods touch views directly and are meant
 * for the Runnable classes, which must run on the UI thread. Hint text lives in hintText, and the
 * frame's stroke colour and position follow the last updateState, showDocumentFace or resetViews
 * call.
 */
package app.document.controller;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.log.Log;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

/**
 * The views of the capture screen over the preview: the frame of the reference region coloured by
 * the detection state, the hint of the face to show, the info or flip hint line, the glare circle
 * and the overlay shown while a picture is taken. View changes run on the UI thread.
 */
public class DocumentUiController {

    /**
     * Implemented by the capture fragment that owns the views.
     */
    public interface DocumentUiListener {
    }

    /** State levels of updateState; any other value draws the neutral frame. */
    public static final int STATE_VERY_FAR = 0;
    public static final int STATE_VERY_CLOSE = 1;
    public static final int STATE_OK = 2;

    public final FragmentActivity activity;
    public final View frameView;
    public final TextView hintView;
    public final TextView infoView;
    public final View overlayView;
    public final GradientDrawable helpCircle;
    public String hintText = "";
    public boolean showFlipHint;
    /**
     * The texts and colours default to empty strings and built-in colours, and keep those values
     * when the configuration read fails.
     */
    private String obverseText = "";
    private String reverseText = "";
    private String passportText = "";
    private String userInfo = "";
    private int veryFarColor = 0xFF094FA4;
    private int veryCloseColor = 0xFFFC321E;
    private int okColor = 0xFF00FF00;

    public DocumentUiController(Configuration configuration, View root, FragmentActivity activity,
                                DocumentUiListener listener, BackgroundThreads threads) {
        this.activity = activity;
        frameView = root.findViewById(R.id.vd_document_frame);
        hintView = root.findViewById(R.id.vd_document_hint);
        infoView = root.findViewById(R.id.vd_document_info);
        overlayView = root.findViewById(R.id.vd_document_overlay);
        // The help circle's background must be a GradientDrawable, or this cast throws while the
        // screen is being built.
        helpCircle = (GradientDrawable) root.findViewById(R.id.vd_document_help_circle).getBackground();
        // The reads stop at the first missing or invalid property: values read before it are kept
        // and the rest keep their defaults.
        try {
            obverseText = configuration.getString("obversenotfoundtext");
            reverseText = configuration.getString("reversenotfoundtext");
            passportText = configuration.getString("passportnotfoundtext");
            userInfo = configuration.getString("userinfo");
            veryFarColor = configuration.getColor("documentdetectedveryfarcolor");
            veryCloseColor = configuration.getColor("documentdetectedveryclosecolor");
            okColor = configuration.getColor("documentdetectedoklevel1color");
        } catch (IllegalColorValueException | PropertyNameNotFoundException e) {
            Log.e(DocumentUiController.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Colours the frame for the detection state and places it on the region.
     */
    public void updateState(final int state, final Rect region, final Point displaySize) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Chooses the stroke colour by state: STATE_OK (2) gives okColor, and an unknown
                // value such as 5 falls through to white.
                final int color = state == STATE_VERY_FAR ? veryFarColor
                        : state == STATE_VERY_CLOSE ? veryCloseColor
                        : state == STATE_OK ? okColor : Color.WHITE;
                ((GradientDrawable) frameView.getBackground()).setStroke(6, color);
                // A null region keeps the frame where it was and only recolours it.
                placeFrame(region);
            }
        });
    }

    public void stopAnimations() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling alone would leave the frame turned part way through a flip, so its
                // rotation is also set back to 0.
                frameView.animate().cancel();
                frameView.setRotationY(0);
            }
        });
    }

    public void resetViews() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the overlay and the info line and sets the frame back to the neutral white
                // stroke. Neither the hint nor the frame's position is touched.
                overlayView.setVisibility(View.GONE);
                infoView.setVisibility(View.GONE);
                ((GradientDrawable) frameView.getBackground()).setStroke(6, Color.WHITE);
            }
        });
    }

    /**
     * Shows the hint for the face of the document (null: any of the candidates) around the region.
     */
    public void showDocumentFace(final String documentId, final DocumentFace face, final Rect region) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any face other than OBVERSE, including null, is shown as the reverse.
                showFace(documentId, face == DocumentFace.OBVERSE);
                placeFrame(region);
            }
        });
    }

    /**
     * Picks the hint text in this order: reverse text when obverse is false; passport text when a
     * non-null id is of passport type; otherwise the obverse text. The choice is stored in
     * hintText.
     */
    void showFace(String documentId, boolean obverse) {
        if (!obverse) {
            hintText = reverseText;
        } else if (documentId != null && ValiDasDocument.isOfPassportType(documentId)) {
            hintText = passportText;
        } else {
            hintText = obverseText;
        }
        showHint(hintText);
    }

    void showHint(String hint) {
        hintView.setText(hint);
        // An empty or null hint uses INVISIBLE, not GONE, so the hint keeps its place in the
        // layout.
        hintView.setVisibility(hint == null || hint.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    void showInfo(String text) {
        infoView.setText(text);
        // The info line uses GONE instead, so an empty line takes up no space.
        infoView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void showUserInfo() {
        showInfo(userInfo);
    }

    void showFlipHint() {
        showInfo(reverseText);
    }

    private void placeFrame(Rect region) {
        if (region == null) {
            return;
        }
        // Sizes the frame to the region and places it by margins from the top left. This assumes
        // the frame sits in a RelativeLayout.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(region.width(), region.height());
        params.leftMargin = region.left;
        params.topMargin = region.top;
        frameView.setLayoutParams(params);
    }
}
