/*
 * Signs a user in either with e-mail and password or through Google Sign-In. On success both paths
 * store the returned user with AccountPrefs, turn notifications on and open MainActivity. The
 * password path validates the fields and calls the login endpoint. The Google path launches the
 * account picker, receives the account in onActivityResult under the same request code, and then
 * calls the social sign-up endpoint. Both share one progress dialog and report failures as
 * messages or snacks, and the screen also links to sign-up and password reset and explains an
 * expired session.
 */
package com.alvonor.alvonor.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DialogHelper;
import com.alvonor.alvonor.utils.PrefsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * TextInputLayout wrappers; their text is read through getEditText().
     */
    private TextInputLayout emailLayout, passwordLayout;

    /**
     * One dialog reused by both sign-in paths; each path dismisses it on response and on failure.
     */
    Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the title and fullscreen
        // settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login);
        // Reads a flag from a separate shared-preferences file. When it is true, notifications are
        // switched off in AccountPrefs until a successful sign-in below turns them back on.
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "com.example.appowner.pref", Context.MODE_PRIVATE);
        boolean isNotification = prefs.getBoolean("notification", false);
        if (isNotification) {
            AccountPrefs.setNotificationEnabled(this, false);
        }

        // Only a true is_session_expire extra shows the session message; a missing extra or bundle
        // shows nothing.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("is_session_expire", false))
            showTitledMessage(R.string.session_error, R.string.session_error_msg);

        progressDialog = DialogHelper.createTitledDialog(this, R.string.loggin_in);
        emailLayout = findViewById(R.id.activity_login_email);
        passwordLayout = findViewById(R.id.activity_login_password);
        passwordLayout.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/open_sans_condensed_light.ttf"));
        findViewById(R.id.materialCardView).setOnClickListener(this);
        findViewById(R.id.activity_login_forget).setOnClickListener(this);
        findViewById(R.id.materialCardView2).setOnClickListener(this);
        findViewById(R.id.activity_login_sign_up).setOnClickListener(this);

        TextView linkTerms = findViewById(R.id.linktoTerms);
        // Html.fromHtml turns the anchors into link spans and LinkMovementMethod makes them
        // respond to taps, so both links open their URLs.
        linkTerms.setText(Html.fromHtml("By continuing you confirm that you have read and agree to the <a href=\"https://site.example/terms/\">Terms of Service</a> and <a href=\"https://site.example/privacy/\">Privacy Policy</a>  "));
        linkTerms.setMovementMethod(LinkMovementMethod.getInstance());
        linkTerms.setTextColor(getResources().getColor(R.color.black));

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.activity_login_sign_up:
                AppUtils.openActivity(this, SignUpActivity.class, true);
                break;
            case R.id.activity_login_forget:
                AppUtils.openActivity(this, ForgetPasswordActivity.class, false);
                break;
            case R.id.materialCardView:
                boolean isValid = true;
                // Checks stop at the first failure: e-mail under 4 trimmed characters, then
                // password under 6 characters, then e-mail format. The password is not trimmed, so
                // "  abcd" counts as 6 characters and passes.
                if (emailLayout.getEditText().getText().toString().trim().length() < 4) {
                    showErrorMessage(R.string.email_error);
                    isValid = false;
                } else if (passwordLayout.getEditText().getText().toString().length() < 6) {
                    showErrorMessage(R.string.password_error);
                    isValid = false;
                } else if (!AppUtils.isValidEmail(emailLayout.getEditText().getText().toString().trim())) {
                    showErrorMessage(R.string.email_valid_error);
                    isValid = false;
                }

                if (isValid) {
                    // Shown before the network check, so the offline branch below dismisses it
                    // again.
                    progressDialog.show();
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        // The password is sent as AppUtils.md5 of the raw text, together with the
                        // trimmed e-mail, the device's Android ID and the platform name.
                        Call<ApiResponse<User>> call = RetrofitClient.getInstance().api.login(emailLayout.getEditText().getText().toString().trim(),
                                AppUtils.md5(passwordLayout.getEditText().getText().toString()), AppUtils.getAndroidId(getApplicationContext()), "android");

                        call.enqueue(new Callback<ApiResponse<User>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                                progressDialog.dismiss();
                                // A non-2xx status skips dispatch and shows the generic error.
                                if (response != null && response.raw().isSuccessful()) {
                                    ApiUtils.dispatch(response.body(), new ApiCallback() {
                                        @Override
                                        public void onError() {
                                            showErrorMessage(R.string.something_went_wrong);
                                        }

                                        @Override
                                        public void onUnauthorized() {

                                        }

                                        @Override
                                        public final void onSuccess(Object data) {
                                            // Saving the user before opening MainActivity lets
                                            // later screens read it back through
                                            // AccountPrefs.getUser.
                                            ApiResponse<User> userApiResponse = (ApiResponse<User>) data;
                                            AccountPrefs.saveUser(getApplicationContext(), userApiResponse.getData());
                                            AccountPrefs.setNotificationEnabled(LoginActivity.this, true);
                                            AppUtils.openActivity(LoginActivity.this, MainActivity.class, true);
                                        }

                                        @Override
                                        public void onClientError(Object data) {
                                            ApiResponse<User> userApiResponse = (ApiResponse<User>) data;
                                            // Client errors show the server's own message.
                                            showSnack(null, userApiResponse.getErrorMessage(), false);
                                        }
                                    });
                                } else
                                    showErrorMessage(R.string.something_went_wrong);
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                                progressDialog.dismiss();
                                showErrorMessage(R.string.something_went_wrong);
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        showTitledMessage(R.string.network_error, R.string.network_error_msg);
                    }
                }
                break;
            case R.id.materialCardView2: {
                // Nothing is launched once the activity is finishing, and the Google picker is not
                // opened at all while offline.
                if (isFinishing())
                    return;

                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    showTitledMessage(R.string.network_error, R.string.network_error_msg);
                    return;
                }

                // DEFAULT_SIGN_IN with requestEmail makes the returned account carry the e-mail
                // address that the sign-up call sends.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);

                // the result comes back in onActivityResult with the same request code
                startActivityForResult(googleSignInClient.getSignInIntent(), 6543);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 6543:
                // getSignedInAccountFromIntent reads the picker's result; getResult throws
                // ApiException when sign-in failed or was cancelled, which lands in the catch
                // below.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);


                    // Connectivity may have changed while the picker was open, so it is checked
                    // again before any call.
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        progressDialog.show();
                        if (account.getId() != null) {
                            // The hashed Google account id goes where the password hash goes in
                            // the e-mail path, and the raw id is passed as the last argument. The
                            // display name, e-mail, Android ID, platform name and the fixed value
                            // 2 go with them.
                            Call<ApiResponse<User>> call = RetrofitClient.getInstance().api.signUpWithSocialMedia(
                                    account.getDisplayName(),
                                    account.getEmail(),
                                    AppUtils.md5(account.getId()),
                                    AppUtils.getAndroidId(getApplicationContext()),
                                    "android",
                                    2,
                                    account.getId()
                            );

                            call.enqueue(new Callback<ApiResponse<User>>() {
                                @Override
                                public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                                    // Both the reference and the showing state are checked before
                                    // dismissing the dialog.
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    // A non-2xx status skips dispatch and shows the generic error.
                                    if (response.raw().isSuccessful()) {
                                        ApiUtils.dispatch(response.body(), new ApiCallback() {
                                            @Override
                                            public void onError() {
                                                showErrorMessage(R.string.something_went_wrong);
                                            }

                                            @Override
                                            public void onUnauthorized() {

                                            }

                                            @Override
                                            public final void onSuccess(Object data) {
                                                ApiResponse<User> userApiResponse = (ApiResponse<User>) data;
                                                AccountPrefs.saveUser(getApplicationContext(), userApiResponse.getData());
                                                AccountPrefs.setNotificationEnabled(LoginActivity.this, true);

                                                AppUtils.openActivity(LoginActivity.this, MainActivity.class, true);

                                                // Both PrefsUtils trail-end flags are reset to false
                                                // after a Google sign-in; the password path leaves
                                                // them as they are.
                                                PrefsUtils.Companion.setTrailEndBeforeDialog(LoginActivity.this, false);
                                                PrefsUtils.Companion.setTrailEndDialog(LoginActivity.this, false);
                                            }

                                            @Override
                                            public void onClientError(Object data) {
                                                ApiResponse<User> userApiResponse = (ApiResponse<User>) data;
                                                showSnack(null, userApiResponse.getErrorMessage(), false);
                                            }
                                        });
                                    } else
                                        showErrorMessage(R.string.something_went_wrong);
                                }

                                @Override
                                public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    showErrorMessage(R.string.something_went_wrong);
                                }
                            });
                        }
                    } else
                        showTitledMessage(R.string.network_error, R.string.network_error_msg);
                } catch (ApiException e) {
                    // Any ApiException from the picker result ends here with a fixed snack; the
                    // progress dialog has not been shown yet on this path.
                    super.showSnack(null, "Unable to Login Using Google.", false);
                }
                // Any other request code passes through with only the base class handling it.
                break;
        }
    }

}
