// Stand-in for tapjoy's thread helper: runs a task on the main thread.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
  public static void runOnMainThread(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      new Handler(Looper.getMainLooper()).post(runnable);
    }
  }
}
