/*
 * Adds to the generic capture fragment the dialog fields that its document subclasses and helper
 * runnables read and write directly. It also adds one builder that picks the dialog theme from a
 * style string.
 */
package app.document.capture;

import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

import com.talbetro.config.Configuration;
import com.talbetro.fragment.DasCaptureFragment;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.vddocumentcapture.R;

/**
 * The document side of {@link DasCaptureFragment}: the dialogs the document capture keeps and the builder of its
 * alert style.
 *
 * @param <C> The configuration type.
 * @param <V> The view model type.
 */
public abstract class BaseCaptureFragment<C extends Configuration, V extends DasViewModel<C>>
        extends DasCaptureFragment<C, V> {

    /**
     * The colour of the dialogs' buttons.
     */
    public int dialogButtonColor;
    public AlertDialog infoDialog;
    /**
     * The camera error alert.
     */
    public AlertDialog alertDialog;
    public ProgressDialog progressDialog;
    public AlertDialog requirementsDialog;

    /**
     * @param style The alert style: "white" gives the default dialog, any other the dark VeridasDialog.
     */
    public AlertDialog.Builder createDialogBuilder(String style) {
        // The comparison is case-insensitive and is called on the literal, so a null style picks
        // the themed builder; e.g. "WHITE" gives the default builder, "dark" or null the themed
        // one.
        return "white".equalsIgnoreCase(style) ? new AlertDialog.Builder(requireActivity())
                : new AlertDialog.Builder(requireActivity(), R.style.VeridasDialog);
    }
}
