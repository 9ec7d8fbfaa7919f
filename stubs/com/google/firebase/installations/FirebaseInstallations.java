// Stand-in for Firebase Installations (com.google.firebase.installations.FirebaseInstallations):
// an auth token of this installation, made anew when a refresh is forced.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private InstallationTokenResult token;

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null || forceRefresh) {
            // A random UUID that never expires, unlike Firebase Installations, which fetches its
            // token from its server and renews it once expired.
            token = new InstallationTokenResult(UUID.randomUUID().toString());
        }
        return Tasks.forResult(token);
    }
}
