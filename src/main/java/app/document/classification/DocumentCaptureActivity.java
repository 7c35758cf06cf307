package app.document.classification;

import com.talbetro.activity.DasActivity;
import com.talbetro.config.Configuration;
import com.talbetro.lifecycle.DasViewModel;

/**
 * Base of the document capture activities.
 *
 * @param <C> The configuration type.
 * @param <V> The view model type.
 */
public abstract class DocumentCaptureActivity<C extends Configuration, V extends DasViewModel<C>> extends DasActivity<C, V> {
}
