package app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Base of the app's list adapters: an ArrayAdapter on the row layout whose subclasses keep their own
 * rows; pendingUrls holds the image URLs whose pictures are still being loaded.
 */
public class BaseMessageAdapter extends ArrayAdapter<Object> {
  public final Collection<String> pendingUrls = Collections.synchronizedSet(new LinkedHashSet<String>());

  public BaseMessageAdapter(Context context, int layoutRes) {
    super(context, layoutRes);
  }
}
