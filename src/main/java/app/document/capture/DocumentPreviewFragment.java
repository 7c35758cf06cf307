/*
 * Inflates the preview layout and fills its text and buttons from the configuration, which it
 * reads through the activity-scoped view model. It shows the image found at the model's check
 * image path. Each button sends one broadcast within the package, carrying a boolean extra, and
 * whoever receives that broadcast decides what happens next. The fragment keeps no state of its
 * own.
 */
package app.document.capture;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;

/**
 * Shows the image just captured (the uncut image without flash) with continue and repeat. The
 * choice is broadcast as documentValidated: true goes on, false captures the same face again.
 */
public class DocumentPreviewFragment extends Fragment {

    /**
     * This value serves both as the intent action and as the extra's key.
     */
    private static final String DOCUMENT_VALIDATED = "com.veridas.documentCapture.checkDocument.documentValidated";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_document_preview, container, false);
        // Scoped to the activity, so this fragment sees the same model, configuration and image
        // path as the activity's capture screens.
        final DocumentClassificationViewModel viewModel =
                new ViewModelProvider(requireActivity()).get(DocumentClassificationViewModel.class);
        final VDDocumentConfiguration configuration = viewModel.getConfiguration();
        final Button continueButton = root.findViewById(R.id.vd_document_preview_continue);
        final Button repeatButton = root.findViewById(R.id.vd_document_preview_repeat);
        // One try covers all three texts: a missing property is logged and leaves that text and
        // the ones after it as inflated; e.g. no checkdocumenttext leaves both button labels unset
        // too.
        try {
            ((TextView) root.findViewById(R.id.vd_document_preview_text)).setText(configuration.getString("checkdocumenttext"));
            continueButton.setText(configuration.getString("continuebuttontext"));
            repeatButton.setText(configuration.getString("repeatbuttontext"));
        } catch (PropertyNameNotFoundException e) {
            Log.e(DocumentPreviewFragment.class.getSimpleName(), e.getMessage(), e);
        }
        final String path = viewModel.getCheckImagePath();
        // With no path the image view stays as inflated; decodeFile returns null for an unreadable
        // file, which clears the image.
        if (path != null) {
            ((ImageView) root.findViewById(R.id.vd_document_preview_image)).setImageBitmap(BitmapFactory.decodeFile(path));
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendValidated(true);
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendValidated(false);
            }
        });
        return root;
    }

    private void sendValidated(boolean validated) {
        // Each tap sends a fresh broadcast; nothing here stops a second tap from sending another
        // one.
        final Intent intent = new Intent(DOCUMENT_VALIDATED);
        intent.putExtra(DOCUMENT_VALIDATED, validated);
        VeridasPackageBroadcastHelper.INSTANCE.send(requireContext(), intent);
    }
}
