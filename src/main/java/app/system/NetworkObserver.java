/*
 * Wraps only a nested listener type that adds a no-argument connectivity change callback.
 */
package app.system;

/**
 * Connectivity change callbacks of ConnectivityReceiver.
 */
public final class NetworkObserver {

    public interface ConnectivityMonitor extends ConnectivityReceiver.ConnectivityListener {
        void onConnectivityChanged();
    }
}
