/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): sign-in stand-in, no
 * Google account can sign in from this build. The options the app builds; they only record what
 * was asked for.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /** Sign-in with the user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    private final boolean requestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        this.requestEmail = requestEmail;
    }

    public static final class Builder {

        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            this.requestEmail = options.requestEmail;
        }

        /** Also asks for the user's email address. */
        public Builder requestEmail() {
            this.requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail);
        }
    }
}
