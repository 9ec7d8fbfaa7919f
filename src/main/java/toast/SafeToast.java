/*
 * Extends Toast and keeps the toast it wraps in a final field. The constructor gives context to
 * Toast and stores toast as given.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Holds a toast whose view context was swapped for a SafeToastContext (API 25), so showing it
 * cannot crash on a stale window token.
 */
public final class SafeToast extends Toast {

    public final Toast toast;

    public SafeToast(Context context, Toast toast) {
        super(context);
        this.toast = toast;
    }
}
