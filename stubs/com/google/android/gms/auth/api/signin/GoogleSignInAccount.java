// Stand-in for Google sign-in's GoogleSignInAccount: the signed-in user's id, name, photo and ID
// token, as the sign-in screen handed them back (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * This stub has no getEmail, unlike the SDK's account, even when the options request the email.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String displayName;
    private final Uri photoUrl;
    private final String idToken;

    GoogleSignInAccount(String id, String displayName, Uri photoUrl, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }
}
