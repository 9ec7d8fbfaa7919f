// Stand-in for tapjoy's close button: a plain button that reads "Close".
package com.tapjoy;

import android.content.Context;
import android.widget.Button;

public class CloseButton extends Button {
  public CloseButton(Context context) {
    super(context);
    setText("Close");
  }
}
