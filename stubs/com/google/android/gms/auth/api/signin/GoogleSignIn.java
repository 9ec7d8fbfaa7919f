// Stand-in for Google sign-in's GoogleSignIn: makes the client and reads the sign-in screen's
// result. The screen (played by the example or a test) hands back an intent with these extras:
//   "id" (String, the account id), "name" (display name), "photo" (photo URL), "token" (ID token);
//   "status" (int): when non-zero, the sign-in failed with this status code.
// A null result, or one without extras, is a cancelled sign-in (ApiException 12501).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /**
     * The activity is not used here; only the options reach the client.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        int statusCode = extras == null || extras.isEmpty()
                ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED : extras.getInt("status");
        if (statusCode != 0) {
            Status status = new Status(statusCode,
                    GoogleSignInStatusCodes.getStatusCodeString(statusCode));
            return Tasks.forException(new ApiException(status));
        }
        String photo = extras.getString("photo");
        return Tasks.forResult(new GoogleSignInAccount(extras.getString("id"),
                extras.getString("name"), photo == null ? null : Uri.parse(photo),
                extras.getString("token")));
    }
}
