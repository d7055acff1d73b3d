/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): sign-in stand-in, no
 * Google account can sign in from this build. The options the app builds; nothing reads them.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /** Sign-in with the user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        /** Also asks for the user's email address. */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
