/*
 * Forwards system connectivity-change broadcasts to one registered ConnectivityMonitor and ignores
 * every other intent action. The listener can be swapped or cleared at any time through
 * setListener.
 */
package app.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.system.NetworkObserver.ConnectivityMonitor;

import java.util.Objects;

public final class ConnectivityReceiver extends BroadcastReceiver {
    public ConnectivityListener listener;

    public ConnectivityReceiver(ConnectivityMonitor listener) {
        setListener(listener);
    }

    public final void setListener(ConnectivityMonitor listener) {
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The field is read once into a local, so a setListener(null) between the null check
            // and the call cannot cause a null dereference.
            final ConnectivityListener listener = this.listener;
            if (listener != null) {
                ((ConnectivityMonitor) listener).onConnectivityChanged();
            }
        }
    }

    public interface ConnectivityListener {
    }
}
