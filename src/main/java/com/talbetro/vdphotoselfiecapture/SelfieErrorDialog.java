/*
 * A non-cancellable error dialog for selfie capture that, when first created, inflates one layout
 * and reads its title, button text, description, step texts, timeout message and title colour from
 * the Configuration. With images it shows three numbered steps with pictures and a tinted button
 * on a transparent window. Without images it shows only the title, the button and the timeout
 * message. The click listener is attached inside onCreate, so setButtonClickListener must be
 * called before the dialog is first shown.
 */
package com.talbetro.vdphotoselfiecapture;

import static androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY;
import static androidx.core.text.HtmlCompat.fromHtml;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.log.Log;

public class SelfieErrorDialog extends Dialog {

    /**
     * Stays null until set; a null listener leaves the button without any action, and since the
     * dialog can't be cancelled, this listener is what has to close it.
     */
    private View.OnClickListener clickListener = null;
    private final Configuration configuration;
    private final boolean withImages;

    /**
     * Black until the configured colour is read, so a bad colour still shows the title and button.
     */
    private int titleColor = Color.BLACK;
    private String errorTitle;
    private String buttonText;
    private String errorDescription;
    private String step1Text;
    private String step2Text;
    private String step3Text;
    private String timeoutMessage;

    /**
     * withImages is a Boolean unboxed into the field, so passing null throws NullPointerException
     * here.
     */
    public SelfieErrorDialog(Context context, Boolean withImages, Configuration configuration) {
        super(context);
        this.withImages = withImages;
        this.configuration = configuration;
        // The back key and touches outside the dialog don't dismiss it, which leaves the button as
        // the way out.
        setCancelable(false);
    }

    private void showImageErrorLayout() {
        TextView title = findViewById(R.id.alert_error_title);
        title.setText(fromHtml(errorTitle, FROM_HTML_MODE_LEGACY));
        title.setTextColor(titleColor);
        findViewById(R.id.alert_error_title_line).setBackgroundColor(titleColor);

        Button button = findViewById(R.id.alert_error_button);
        button.setText(fromHtml(buttonText, FROM_HTML_MODE_LEGACY));
        button.setTextColor(titleColor);
        // API 21 and later tint the background directly. Older versions mutate the drawable first,
        // so the SRC_IN filter recolours only this button's copy and not drawable state shared
        // with other views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.getBackground().setTint(titleColor);
        } else {
            Drawable wrapDrawable = button.getBackground().mutate();
            wrapDrawable.setColorFilter(
                    new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN));
        }
        button.setOnClickListener(clickListener);

        TextView description = findViewById(R.id.alert_error_description);
        description.setText(fromHtml(errorDescription, FROM_HTML_MODE_LEGACY));

        TextView textStep1 = findViewById(R.id.alert_error_step1);
        TextView textStep2 = findViewById(R.id.alert_error_step2);
        TextView textStep3 = findViewById(R.id.alert_error_step3);
        textStep1.setText(fromHtml(step1Text, FROM_HTML_MODE_LEGACY));
        textStep2.setText(fromHtml(step2Text, FROM_HTML_MODE_LEGACY));
        textStep3.setText(fromHtml(step3Text, FROM_HTML_MODE_LEGACY));

        // Step texts and images are made visible here; the text-only layout leaves them as the
        // layout file sets them.
        textStep1.setVisibility(View.VISIBLE);
        textStep2.setVisibility(View.VISIBLE);
        textStep3.setVisibility(View.VISIBLE);

        ImageView step1 = findViewById(R.id.alert_error_step1_image);
        ImageView step2 = findViewById(R.id.alert_error_step2_image);
        ImageView step3 = findViewById(R.id.alert_error_step3_image);
        step1.setVisibility(View.VISIBLE);
        step2.setVisibility(View.VISIBLE);
        step3.setVisibility(View.VISIBLE);

        Resources resources = getContext().getResources();
        step1.setImageDrawable(resources.getDrawable(R.drawable.vd_photo_error1));
        step2.setImageDrawable(resources.getDrawable(R.drawable.vd_photo_error2));
        step3.setImageDrawable(resources.getDrawable(R.drawable.vd_photo_error3));

        // Only the image variant makes the window background transparent.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void showTextErrorLayout() {
        TextView title = findViewById(R.id.alert_error_title);
        title.setText(fromHtml(errorTitle, FROM_HTML_MODE_LEGACY));
        title.setTextColor(titleColor);
        findViewById(R.id.alert_error_title_line).setBackgroundColor(titleColor);

        Button button = findViewById(R.id.alert_error_button);
        button.setText(fromHtml(buttonText, FROM_HTML_MODE_LEGACY));
        button.setTextColor(titleColor);
        button.setOnClickListener(clickListener);

        TextView description = findViewById(R.id.alert_error_description);
        // The text-only variant shows timeoutMessage where the image variant shows
        // errorDescription, and it leaves the button background untinted.
        description.setText(fromHtml(timeoutMessage, FROM_HTML_MODE_LEGACY));
    }

    private void loadErrorTexts() {
        // All keys are read in one try, so the first missing key or bad colour leaves every later
        // field at its default. The colour comes last, so a bad one leaves no text unread.
        try {
            errorTitle = configuration.getString("selfiengaserroralerttitle");
            buttonText = configuration.getString("selfiengaserroralertbuttontext");
            errorDescription = configuration.getString("selfiengaserroralertdescription");
            step1Text = configuration.getString("selfiengaserroralertstep1");
            step2Text = configuration.getString("selfiengaserroralertstep2");
            step3Text = configuration.getString("selfiengaserroralertstep3");
            timeoutMessage = configuration.getString("smiletimeoutmessage");
            titleColor = configuration.getColor("selfiengaserroralerttitlecolor");

        } catch (PropertyNameNotFoundException | IllegalColorValueException e) {
            // Errors are logged and swallowed, so the dialog still shows with whatever fields were
            // read.
            Log.e("ContentValues", e.getMessage(), e);

        }
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both show methods look views up with findViewById, so the content view must be set
        // before either runs.
        setContentView(R.layout.alert_alive_selfie_error);

        // Texts are read on each creation, after the view exists and before either layout method
        // uses them.
        loadErrorTexts();

        if (withImages) {
            showImageErrorLayout();
        } else {
            showTextErrorLayout();
        }
    }
}
