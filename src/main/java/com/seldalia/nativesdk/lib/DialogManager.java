/*
 * Keeps one shared manager that builds, shows and tracks two-button SimpleDialog popups. Each
 * public show method checks the activity on the calling thread, then hops to the UI thread to
 * build the dialog, attach button listeners and show it; only dialogs actually shown are added to
 * dialogs. A click runs the caller's DialogAction first and then, if that button dismisses, closes
 * the dialog and drops it from the list. refreshDialogs re-shows the tracked dialogs later by
 * posting to the main handler.
 */
package com.seldalia.nativesdk.lib;

import android.app.Activity;
import android.os.Build;
import android.text.Html;

import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;

import dialog.SimpleDialog;

public final class DialogManager {

    /**
     * Dialogs that were shown and not yet closed by a dismissing button; raw ArrayList, so
     * showAllDialogs casts each element back to SimpleDialog.
     */
    public final ArrayList dialogs = new ArrayList();

    public static volatile DialogManager instance;

    public static DialogManager getInstance() {
        // Double-checked locking: the unlocked test skips the monitor once created, the locked
        // re-test stops two threads that both saw null from each creating a manager, and volatile
        // publishes the finished object to other threads.
        if (instance == null) {
            synchronized (DialogManager.class) {
                if (instance == null) {
                    instance = new DialogManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the non-cancelable dialog. dismissOnPositive and dismissOnNegative decide whether the positive and
     * negative buttons close it after running their action.
     */
    private void createDialog(Activity activity, String title, String message,
                              String positiveText, DialogAction positiveAction, boolean dismissOnPositive,
                              String negativeText, DialogAction negativeAction, boolean dismissOnNegative) {

        SimpleDialog dialog = new SimpleDialog(activity, 0);
        dialog.title = title;

        // A message holding an anchor tag is parsed as HTML into htmlMessage so the link renders;
        // API 24 (N) and later use the flag-taking fromHtml overload, older versions the
        // one-argument form. message must be non-null here.
        if (message.contains("<a href")) {

            dialog.htmlMessage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) :
                    Html.fromHtml(message);
        } else {
            dialog.message = message;
        }

        // The listener captures dialog and the flag; with showSimpleDialog's false, a positive
        // click runs its action but leaves the dialog open and tracked.
        SimpleDialog.OnPositiveClickListener dialogClickListener = () -> dismissOnActionIfFlag(positiveAction, dismissOnPositive, dialog);
        if (positiveText != null) {
            dialog.positiveText = positiveText;
        }
        dialog.positiveListener = dialogClickListener;

        SimpleDialog.OnNegativeClickListener dialogNegativeClickListener = () -> dismissOnAltActionIfFlag(negativeAction, dismissOnNegative, dialog);
        if (negativeText != null) {
            dialog.negativeText = negativeText;
        }
        dialog.negativeListener = dialogNegativeClickListener;

        // Checked again because the activity may have finished between posting to the UI thread
        // and this run; a dialog that is not shown is never tracked.
        if (Util.isLive(activity)) {
            dialog.show();
            this.dialogs.add(dialog);
        }
    }

    /**
     * Cancelable variant in which both buttons always dismiss. cancelOnTouchOutside is only ever
     * switched on here, never off.
     */
    private void createCancelableDialog(Activity activity, boolean cancelOnTouchOutside, String title, String message,
                                        String positiveText, DialogAction positiveAction,
                                        String negativeText, DialogAction negativeAction) {

        SimpleDialog dialog = new SimpleDialog(activity);
        if (cancelOnTouchOutside) {
            dialog.cancelOnTouchOutside = true;
        }
        dialog.title = title;

        if (message.contains("<a href")) {

            dialog.htmlMessage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) :
                    Html.fromHtml(message);
        } else {
            dialog.message = message;
        }

        SimpleDialog.OnPositiveClickListener dialogClickListener = () -> dismissOnAction(positiveAction, dialog);
        if (positiveText != null) {
            dialog.positiveText = positiveText;
        }
        dialog.positiveListener = dialogClickListener;

        SimpleDialog.OnNegativeClickListener dialogNegativeClickListener = () -> dismissOnAltAction(negativeAction, dialog);
        if (negativeText != null) {
            dialog.negativeText = negativeText;
        }
        dialog.negativeListener = dialogNegativeClickListener;

        if (Util.isLive(activity)) {
            dialog.show();
            this.dialogs.add(dialog);
        }
    }

    /**
     * The action runs before dismiss, so it still sees the dialog open and listed; removing it
     * afterwards keeps refreshDialogs from reopening it. If the action throws, the dialog stays
     * open and tracked.
     */
    private void dismissOnAction(DialogAction action, SimpleDialog dialog) {
        if (action != null) {
            action.run();
        }
        dialog.dismiss();
        this.dialogs.remove(dialog);
    }

    /**
     * Same order as dismissOnAction, but with dismiss false the dialog stays open and in dialogs,
     * so a later refreshDialogs shows it again.
     */
    private void dismissOnActionIfFlag(DialogAction action, boolean dismiss, SimpleDialog dialog) {
        if (action != null) {
            action.run();
        }
        if (dismiss) {
            dialog.dismiss();
            this.dialogs.remove(dialog);
        }
    }

    /**
     * Runs on the main thread via refreshDialogs. Null entries and dialogs whose activity is no
     * longer live are skipped but stay in the list.
     */
    private void showAllDialogs() {
        for (Object obj : this.dialogs) {
            SimpleDialog dialog = (SimpleDialog) obj;

            if (dialog != null && Util.isLive(dialog.activity)) {
                dialog.show();
            }
        }
    }

    private void dismissOnAltAction(DialogAction action, SimpleDialog dialog) {

        if (action != null) {
            action.run();
        }
        dialog.dismiss();
        this.dialogs.remove(dialog);
    }

    /**
     * showSimpleDialog passes true here, so its negative button always closes the dialog after the
     * action.
     */
    private void dismissOnAltActionIfFlag(DialogAction action, boolean dismiss, SimpleDialog dialog) {
        if (action != null) {
            action.run();
        }
        if (dismiss) {
            dialog.dismiss();
            this.dialogs.remove(dialog);
        }
    }

    public final void showSimpleDialog(Activity activity, String title, String message,
                                       String positiveText, DialogAction positiveAction,
                                       String negativeText, DialogAction negativeAction) {

        // A dead activity is logged and nothing is posted; createDialog checks again on the UI
        // thread.
        if (!Util.isLive(activity)) {
            Util.log("simpleDialog activity not living.");
            return;
        }

        activity.runOnUiThread(
                () -> {
                    createDialog(activity, title, message,
                            positiveText, positiveAction, false,
                            negativeText, negativeAction, true);
                }
        );
    }

    public final void showCancelableSimpleDialog(Activity activity, boolean cancelOnTouchOutside, String title, String message,
                                                 String positiveText, DialogAction positiveAction,
                                                 String negativeText, DialogAction negativeAction) {

        if (!Util.isLive(activity)) {
            Util.log("simpleDialog activity not living.");
            return;
        }

        activity.runOnUiThread(
                () -> {
                    createCancelableDialog(activity, cancelOnTouchOutside, title, message,
                            positiveText, positiveAction, negativeText, negativeAction);
                }
        );
    }

    public final void refreshDialogs() {
        // An empty list posts nothing; otherwise showAllDialogs runs later on the handler from
        // Util.getMainHandler(), not on the calling thread.
        if (this.dialogs.size() == 0) {
            return;
        }
        Util.getMainHandler().post(this::showAllDialogs);
    }

    public interface DialogAction {
        void run();
    }
}
