/*
 * An AlertDialog subclass that only forwards context and theme, giving the SDK's dialogs one
 * shared type.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Common base of the SDK's own dialogs; DialogManager keeps its shown dialogs as this type.
 */
public class BaseDialog extends AlertDialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
