/*
 * Callback that receives a Toast through onToast.
 */
package app.toast;

import android.widget.Toast;

public interface ToastListener {
    void onToast(Toast toast);
}
