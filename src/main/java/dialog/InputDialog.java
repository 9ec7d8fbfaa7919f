/*
 * Builds a one-line text prompt entirely in code. The caller sets the public fields and then calls
 * show. onCreate reads those fields once to build the text field, the hidden error line and both
 * buttons. After super.onCreate it swaps the buttons' click handling, so a click only hands the
 * current text to a listener. show and showError post their work through activity, which is why
 * they can be called from a worker thread.
 */
package dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ui.BaseDialog;

/**
 * A dialog with one text field, an error line and two buttons. The buttons do not close it: the
 * listeners get the text and decide. show and showError may be called from any thread.
 */
public class InputDialog extends BaseDialog {

    /**
     * Supplies the button labels and the screen density, and is the activity whose UI thread runs
     * show and showError.
     */
    public final Activity activity;
    /**
     * The fields up to cancelText are read only in onCreate, so changing them after the first show
     * has no effect. The listeners are read at click time.
     */
    public Drawable icon;
    public String title;
    public String hint;
    public String text;
    public String confirmText;
    public String cancelText;
    public ConfirmListener confirmListener;
    public CancelListener cancelListener;

    private final EditText input;
    private final TextView errorView;

    public InputDialog(Activity activity) {
        // Theme 0 selects the default dialog theme.
        super(activity, 0);
        this.activity = activity;
        this.confirmText = activity.getString(android.R.string.ok);
        this.cancelText = activity.getString(android.R.string.cancel);
        this.input = new EditText(activity);
        this.errorView = new TextView(activity);
        // The back key cannot close the dialog, so it only goes away when code calls dismiss,
        // typically from a listener.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setIcon(icon);
        setTitle(title);
        input.setHint(hint);
        input.setText(text);
        input.setSingleLine(true);
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(View.GONE);
        // Turns 16 dp into pixels. At density 2.0 this gives 32 px on the sides and 16 px at the
        // top.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.addView(input);
        layout.addView(errorView);
        setView(layout);
        // A null listener still makes AlertDialog create the button. This must happen before
        // super.onCreate, which builds the buttons.
        setButton(BUTTON_POSITIVE, confirmText, (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, cancelText, (OnClickListener) null);
        super.onCreate(savedInstanceState);

        // getButton returns the button only after super.onCreate has built it. Setting our own
        // listener here replaces the one that would dismiss the dialog.
        Button confirm = getButton(BUTTON_POSITIVE);
        confirm.setOnClickListener(v -> {
            if (confirmListener != null) {
                // The text is read at click time, so the listener gets whatever is typed now, not
                // the initial text.
                confirmListener.onConfirm(input.getText().toString());
            }
        });
        Button cancel = getButton(BUTTON_NEGATIVE);
        cancel.setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.onCancel(input.getText().toString());
            }
        });
    }

    @Override
    public void show() {
        // When already on the UI thread, runOnUiThread runs the show at once instead of queueing
        // it.
        activity.runOnUiThread(InputDialog.super::show);
    }

    /**
     * Shows msg under the text field; the dialog stays open.
     */
    public void showError(String msg) {
        // Nothing in this class hides the error line again. It stays visible with the latest
        // message until the dialog is dismissed.
        activity.runOnUiThread(() -> {
            errorView.setText(msg);
            errorView.setVisibility(View.VISIBLE);
        });
    }

    public interface ConfirmListener {
        void onConfirm(String text);
    }

    public interface CancelListener {
        void onCancel(String text);
    }
}
