/*
 * Shows a bubble popup whose message and fill color come from configuration. The constructor reads
 * both values, inflates the bubble layout, keeps its text and arrow views, then applies color and
 * text through the two public setters, which can be called again to restyle the bubble. The popup
 * takes no touch or focus.
 */
package app.document.bubble;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.log.Log;
import com.talbetro.vddocumentcapture.R;

public class DocumentBubblePopup extends PopupWindow {

    public TextView bubbleText;
    public ImageView arrowImage;

    public DocumentBubblePopup(Activity owner, Configuration configuration) {


        int backgroundColor = 0;
        String text = "";

        // The text is read first, so a bad color keeps it; a failure leaves color 0 (fully
        // transparent) or an empty text.
        try {
            text = configuration.getString("shutterbuttonmessage");
            backgroundColor = configuration.getColor("shutterbuttonmessagebackgroundcolor");
        } catch (IllegalColorValueException | PropertyNameNotFoundException e) {
            Log.e(DocumentBubblePopup.class.getSimpleName(), e.getMessage(), e);
        }

        LayoutInflater layoutInflater = (LayoutInflater) owner.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent the layout's root size attributes are not applied; the WRAP_CONTENT
        // height and width set below decide the size instead.
        View bubblePopupView = layoutInflater.inflate(R.layout.bubble_popup, null);

        bubbleText = bubblePopupView.findViewById(R.id.vd_document_bubble_text);
        arrowImage = bubblePopupView.findViewById(R.id.vd_document_bubble_arrow);


        // Must come after both views are found, because the color is written into their background
        // drawables.
        setBubbleColor(backgroundColor);

        setBubbleText(text);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(false);
        setTouchable(false);
        setFocusable(false);
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(bubblePopupView);

    }

    public void setBubbleColor(int color) {
        // The casts require the arrow's background to be a layer list holding a rotated shape
        // under this layer id; any other drawable type throws ClassCastException.
        LayerDrawable layerDrawable = (LayerDrawable) arrowImage.getBackground();
        GradientDrawable arrowDrawable = (GradientDrawable) ((RotateDrawable) layerDrawable
                .findDrawableByLayerId(R.id.vd_document_bubble_arrow_drawable)).getDrawable();

        arrowDrawable.setColor(color);

        // The text view's background must likewise be a shape drawable, so one color fills both
        // arrow and body.
        GradientDrawable background = (GradientDrawable) bubbleText.getBackground();
        background.setColor(color);
    }

    public void setBubbleText(String text) {
        // Legacy HTML mode turns tags such as <b> into styled spans; an empty string shows no
        // text.
        bubbleText.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

}
