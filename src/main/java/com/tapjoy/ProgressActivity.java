/*
 * Shows a full-screen, transparent activity with a large spinner in the centre. Back presses, the
 * close button's click and the error dialog's OK button all lead to dismiss(). setProgressVisible
 * posts its change to the main thread, so any thread may call it. The registered flag pairs
 * onStart with onStop, so ActivityTracker hears about a stop only after it heard about a start.
 */
package com.tapjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tapjoy.core.ActivityTracker;
import com.tapjoy.core.SdkSettings;

public class ProgressActivity extends Activity implements View.OnClickListener {
  public CloseButton closeButton;
  public RelativeLayout.LayoutParams layoutParams;
  public ProgressBar progressBar;
  public RelativeLayout rootLayout = null;

  /**
   * Common exit point for onBackPressed, onClick and the error dialog. Its body is empty here, so
   * overriding it changes all three.
   */
  public void dismiss() {
  }

  public void onBackPressed() {
    dismiss();
  }

  /**
   * Routes the close button's click through onBackPressed, so it behaves like the back key.
   */
  public void onClick(View v) {
    onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which runs at the end of this
    // method.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    // The window and the root layout are both transparent, so the spinner is the only thing drawn.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    this.layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    this.rootLayout = new RelativeLayout(this);
    this.rootLayout.setLayoutParams(this.layoutParams);
    this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
    this.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
    RelativeLayout.LayoutParams centered = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    centered.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.progressBar.setLayoutParams(centered);
    this.closeButton = new CloseButton(this);
    this.closeButton.setOnClickListener(this);
    this.rootLayout.addView(this.progressBar);
    setContentView(this.rootLayout);
  }

  public void onStop() {
    // Reports a stop only if this instance reported a start. Clearing the flag keeps a repeated
    // stop from being reported twice.
    if (this.registered) {
      this.registered = false;
      ActivityTracker.onActivityStop(this);
    }
    super.onStop();
  }

  public void setProgressVisible(final boolean visible) {
    // View changes must happen on the UI thread, so the update is posted there. INVISIBLE keeps
    // the spinner's layout space.
    ThreadUtils.runOnMainThread(new Runnable() {
      public void run() {
        if (visible) {
          ProgressActivity.this.progressBar.setVisibility(View.VISIBLE);
        } else {
          ProgressActivity.this.progressBar.setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  public void showError() {
    // No dialog is shown once the activity is finishing, because its window is going away.
    if (!isFinishing()) {
      // From Lollipop on, the dialog uses the Material light alert theme. Older versions get the
      // default theme with the same text.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setMessage("An error occurred. Please try again later.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              // OK runs dismiss() first and then cancels the dialog.
              public void onClick(DialogInterface dialog, int id) {
                ProgressActivity.this.dismiss();
                dialog.cancel();
              }
            })
            .create()
            .show();
      } else {
        new AlertDialog.Builder(this)
            .setMessage("An error occurred. Please try again later.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                ProgressActivity.this.dismiss();
                dialog.cancel();
              }
            })
            .create()
            .show();
      }
    }
  }

  public boolean registered = false;

  public void onStart() {
    super.onStart();
    // Register with the activity tracker only when tracking is enabled
    if (SdkSettings.instance.trackActivities) {
      this.registered = true;
      ActivityTracker.onActivityStart(this);
    }
  }
}
