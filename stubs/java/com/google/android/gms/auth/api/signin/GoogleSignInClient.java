/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): sign-in stand-in, no
 * Google account can sign in from this build. Gives the intent the app starts for a result;
 * nothing answers it (under Robolectric the test delivers the result).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {

    /** Action of the sign-in intent. No activity handles it. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
    }
}
