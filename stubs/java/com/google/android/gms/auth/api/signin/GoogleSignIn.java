/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): sign-in stand-in, no
 * Google account can sign in from this build (play-services-auth is not on the class path).
 * The result handed back to the app holds no account: getSignedInAccountFromIntent gives a task
 * failed with ApiException (status 12501, sign-in cancelled), so the app's "Unable to Login Using
 * Google." path runs. Only a test's own call to setAccountForTest gives an account, which the next
 * getSignedInAccountFromIntent returns (once). Task, Tasks, ApiException and Status are the real
 * classes from play-services-tasks/-basement (brought by Firebase).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Status code of a sign-in the user cancelled (the code play-services-auth uses). */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount accountForTest;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /**
     * The account from a sign-in result. Without an account set by a test, a task failed with
     * ApiException(SIGN_IN_CANCELLED), whatever the intent holds.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = takeAccountForTest();
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in was cancelled")));
        }
        return Tasks.forResult(account);
    }

    /**
     * For tests only: the next sign-in result holds this account. A null id takes a pending
     * account back.
     */
    public static synchronized void setAccountForTest(String id, String email, String displayName) {
        accountForTest = id == null ? null : new GoogleSignInAccount(id, email, displayName);
    }

    private static synchronized GoogleSignInAccount takeAccountForTest() {
        GoogleSignInAccount account = accountForTest;
        accountForTest = null;
        return account;
    }
}
