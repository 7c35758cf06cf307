/*
 * Review screen of the selfie capture. It reads the image paths and the configuration from the
 * view model shared with the activity, decodes the picture into the image view, and styles its
 * texts and buttons from the configuration. Each of the two buttons sends one broadcast saying
 * whether the user accepted the picture or wants to repeat it. The fragment does not remove
 * itself; what follows the broadcast is up to its receiver.
 */
package com.talbetro.vdphotoselfiecapture.selfie;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.util.Util;
import com.talbetro.vdphotoselfiecapture.R;
import com.talbetro.vdphotoselfiecapture.config.VDPhotoSelfieConfiguration;
import com.talbetro.vdphotoselfiecapture.model.VDPhotoSelfieViewModel;

import java.io.File;
import java.io.IOException;

/**
 * Review screen: shows the captured selfie from the shared view model and reports accept (true)
 * or repeat (false) as com.talbetro.selfieCapture.showSelfieFragment.finished.
 */
public class ShowSelfieFragment extends Fragment {

    /**
     * Used both as the broadcast action and as the name of its boolean extra.
     */
    public static final String FINISHED = "com.talbetro.selfieCapture.showSelfieFragment.finished";
    private static final String TAG = ShowSelfieFragment.class.getSimpleName();

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ShowSelfieFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_show_selfie, container, false);
        // Scoped to the activity, so this fragment gets the same instance the capture steps
        // filled, not a new empty one.
        VDPhotoSelfieViewModel viewModel = new ViewModelProvider(requireActivity()).get(VDPhotoSelfieViewModel.class);

        // The full picture when one was taken, otherwise the live-photo frame.
        String path = viewModel.getFullImagePath() != null ? viewModel.getFullImagePath() : viewModel.getFrameImagePath();
        // With neither path set, the image view keeps what the layout gives it.
        if (path != null) {
            try {
                // The whole file is read into memory and decoded at full size. A file that cannot
                // be decoded gives a null bitmap, which clears the view.
                byte[] jpeg = Util.fileToByteArray(new File(path));
                ((ImageView) root.findViewById(R.id.vd_photo_show_selfie_image))
                        .setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            } catch (IOException e) {
                // A read error leaves the review screen up without a picture, and the buttons
                // still work.
                Log.e(TAG, e.getMessage(), e);
            }
        }

        TextView title = root.findViewById(R.id.vd_photo_show_selfie_title);
        TextView info = root.findViewById(R.id.vd_photo_show_selfie_info);
        Button repeat = root.findViewById(R.id.vd_photo_show_selfie_repeat);
        Button accept = root.findViewById(R.id.vd_photo_show_selfie_continue);
        // The listeners are set before the styling, so a missing property below never leaves the
        // buttons without an action.
        repeat.setOnClickListener(v -> sendFinished(false));
        accept.setOnClickListener(v -> sendFinished(true));

        VDPhotoSelfieConfiguration configuration = viewModel.getConfiguration();
        // Texts may hold HTML markup, which HtmlCompat renders. One try covers every lookup, so
        // the first missing property or bad colour stops the rest: later texts keep their layout
        // values and later colours keep their defaults.
        try {
            title.setText(HtmlCompat.fromHtml(configuration.getString(VDPhotoSelfieConfiguration.CHECK_SELFIE_TEXT), HtmlCompat.FROM_HTML_MODE_LEGACY));
            info.setText(HtmlCompat.fromHtml(configuration.getString(VDPhotoSelfieConfiguration.USER_INFO), HtmlCompat.FROM_HTML_MODE_LEGACY));
            accept.setText(HtmlCompat.fromHtml(configuration.getString(VDPhotoSelfieConfiguration.CONTINUE_BUTTON_TEXT), HtmlCompat.FROM_HTML_MODE_LEGACY));
            repeat.setText(HtmlCompat.fromHtml(configuration.getString(VDPhotoSelfieConfiguration.REPEAT_BUTTON_TEXT), HtmlCompat.FROM_HTML_MODE_LEGACY));
            root.setBackgroundColor(configuration.getColor(VDPhotoSelfieConfiguration.BACKGROUND_COLOR));
            title.setBackgroundColor(configuration.getColor(VDPhotoSelfieConfiguration.TEXT_BACKGROUND_COLOR));
            info.setBackgroundColor(configuration.getColor(VDPhotoSelfieConfiguration.POPUP_VALIDATION_BACKGROUND_COLOR));
            title.setTextColor(configuration.getColor(VDPhotoSelfieConfiguration.POPUP_VALIDATION_TEXT_COLOR));
            info.setTextColor(configuration.getColor(VDPhotoSelfieConfiguration.POPUP_VALIDATION_TEXT_COLOR));
            accept.setBackgroundColor(configuration.getColor(VDPhotoSelfieConfiguration.CONTINUE_BUTTON_BACKGROUND_COLOR));
            accept.setTextColor(configuration.getColor(VDPhotoSelfieConfiguration.CONTINUE_BUTTON_TEXT_COLOR));
            repeat.setBackgroundColor(configuration.getColor(VDPhotoSelfieConfiguration.REPEAT_BUTTON_BACKGROUND_COLOR));
            repeat.setTextColor(configuration.getColor(VDPhotoSelfieConfiguration.REPEAT_BUTTON_TEXT_COLOR));
        } catch (PropertyNameNotFoundException | IllegalColorValueException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return root;
    }

    /**
     * Each tap sends its own broadcast. requireContext throws when the fragment is no longer
     * attached.
     */
    private void sendFinished(boolean accepted) {
        Intent intent = new Intent(FINISHED);
        // The receiver reads the boolean under the same key: true to accept, false to repeat.
        intent.putExtra(FINISHED, accepted);
        VeridasPackageBroadcastHelper.INSTANCE.send(requireContext(), intent);
    }
}
