// Stand-in for Google sign-in's GoogleSignInClient: the intent of the sign-in screen (action
// ACTION_SIGN_IN, with the options as extras "request_email" and "server_client_id"), and
// sign-out, which completes at once. See GoogleSignIn for the result the screen hands back.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("request_email", options.requestEmail);
        intent.putExtra("server_client_id", options.serverClientId);
        return intent;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
