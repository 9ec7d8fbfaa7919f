/*
 * Builds an AlertDialog from public fields that the caller sets before show. onCreate adds a
 * button only when its text is not exactly "gone", then runs super.onCreate so the buttons exist.
 * It then swaps their click handling, so a click only calls the listener. When htmlMessage is
 * used, the message view gets a link movement method so links respond to taps.
 */
package dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import ui.BaseDialog;

/**
 * A title, a message and up to two buttons. The buttons do not close the dialog by themselves:
 * their listeners decide. A button whose text is "gone" is left out.
 */
public class SimpleDialog extends BaseDialog {

    public final Activity activity;
    public String title;
    public String message;
    /** Shown instead of message when set, with working links. */
    public CharSequence htmlMessage;
    /**
     * Both labels start as the platform's OK and Cancel strings. Setting one to "gone" drops that
     * button.
     */
    public String positiveText;
    public String negativeText;
    public OnPositiveClickListener positiveListener;
    public OnNegativeClickListener negativeListener;
    /** A touch outside the dialog, on the activity, dismisses it. */
    public boolean cancelOnTouchOutside;

    /**
     * A cancelable dialog with the default theme.
     */
    public SimpleDialog(Activity activity) {
        // The two-argument constructor sets cancelable to false, so this line must come after it
        // to turn cancelling back on.
        this(activity, 0);
        setCancelable(true);
    }

    /**
     * A dialog that only its buttons close; themeResId 0 takes the default dialog theme.
     */
    public SimpleDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        this.positiveText = activity.getString(android.R.string.ok);
        this.negativeText = activity.getString(android.R.string.cancel);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(title);
        // htmlMessage wins whenever it is non-null, and message is then ignored.
        setMessage(htmlMessage != null ? htmlMessage : message);
        // The check is an exact, case-sensitive match. A null label does not count as "gone".
        if (!"gone".equals(positiveText)) {
            setButton(BUTTON_POSITIVE, positiveText, (OnClickListener) null);
        }
        if (!"gone".equals(negativeText)) {
            setButton(BUTTON_NEGATIVE, negativeText, (OnClickListener) null);
        }
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        super.onCreate(savedInstanceState);

        // Replaces the click handling that would dismiss the dialog after every button.
        Button positive = getButton(BUTTON_POSITIVE);
        // Null when the button was left out because its text was "gone".
        if (positive != null) {
            positive.setOnClickListener(v -> {
                if (positiveListener != null) {
                    positiveListener.onClick();
                }
            });
        }
        // Same handling as the positive button. A missing listener turns a click into a no-op
        // rather than closing the dialog.
        Button negative = getButton(BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setOnClickListener(v -> {
                if (negativeListener != null) {
                    negativeListener.onClick();
                }
            });
        }
        // The message view is looked up by its framework id after creation. Without the movement
        // method set below, links in the styled text would show but not react to taps.
        TextView messageView = findViewById(android.R.id.message);
        if (htmlMessage != null && messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public interface OnPositiveClickListener {
        void onClick();
    }

    public interface OnNegativeClickListener {
        void onClick();
    }
}
