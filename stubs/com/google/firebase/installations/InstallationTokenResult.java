// Stand-in for Firebase Installations (com.google.firebase.installations.InstallationTokenResult):
// an installation auth token.
package com.google.firebase.installations;

public class InstallationTokenResult {
    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
