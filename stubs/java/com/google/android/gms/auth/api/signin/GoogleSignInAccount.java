/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): sign-in stand-in, no
 * Google account can sign in from this build. The signed-in account a test sets with
 * GoogleSignIn.setAccountForTest.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
