/*
 * Wraps Google sign-in outcomes for the game. loginWithUserData forwards a signed-in user to the
 * game server's user index and reports the result through the listener given at construction.
 * logout signs the GoogleSignInClient out, and deleteUser removes a server record. signInClient
 * and failureListener are assigned from outside; without a client, logout reports an error code
 * instead of signing out.
 */
package ads;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

import app.platform.UserManager;

public final class GoogleLoginHelper {

    public final Activity activity;
    public final LoginCompleteListener loginListener;
    public LoginFailureListener failureListener;

    public GoogleSignInClient signInClient;

    /**
     * Code reported when loginWithUserData gets no user; it stays 0 unless set from outside.
     */
    public int resultCode = 0;

    public GoogleLoginHelper(Activity activity, LoginCompleteListener loginListener) {
        this.activity = activity;
        this.loginListener = loginListener;
    }

    /**
     * Deletes the user's record on the game server. Passes code and result through unchanged. A
     * null callback drops them.
     */
    public static void deleteUser(Activity activity, String openId, String userId,
            final CommonStringCompleteListener callback) {
        UserManager.deleteUser(activity, userId, openId, (code, result) -> {
            if (callback != null) {
                callback.onComplete(code, result);
            }
        });
    }

    public final void notifyLoginComplete(int statusCode, UserData userData) {
        if (loginListener != null) {
            loginListener.onComplete(statusCode, userData);
        }
    }

    public final void logout(final LoginCompleteListener listener) {
        if (signInClient != null) {
            // The listener gets 0 once the sign-out task completes; the task result is only
            // logged.
            signInClient.signOut().addOnCompleteListener(activity, task -> {
                Util.log("GP logout success: " + task.getResult());
                if (listener != null) {
                    listener.onComplete(0, null);
                }
            });
        } else if (listener != null) {
            listener.onComplete(68201, null);
        }
    }

    public final void loginWithUserData(UserData userData) {
        if (userData == null) {
            notifyLoginComplete(resultCode, null);
            if (failureListener != null) {
                failureListener.onFailure("login_null", 0);
            }
        } else {
            // With the guest-compatible flag on, the user type is overwritten with "1" before the
            // server lookup.
            if (Util.isEnable(activity, R.string.pp_guest_compatible)) {
                userData.setType("1");
            }
            Util.log("union user type: " + userData.getType());
            // The server reply's code and user go straight to the construction-time listener via
            // notifyLoginComplete.
            UserManager.fetchUserIndex(activity, userData, this::notifyLoginComplete);
        }
    }

    public interface LoginFailureListener {
        void onFailure(String reason, int code);
    }
}
