/*
 * Registration screen with two routes: a form sign-up and a Google sign-in. The form route checks
 * the fields in a fixed order and shows only the first failing rule. It then posts the username,
 * email, MD5 of the password, the device's Android id, "android" and 1, and on success shows a
 * snack whose OK button opens LoginActivity. The Google route starts the Google sign-in intent
 * with request code 6543. onActivityResult reads the account and posts it as a social sign-up with
 * 2; on success it saves the returned user, turns notifications on and opens MainActivity.
 */
package com.alvonor.alvonor.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DialogHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that allows the user to register with the app
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener {
    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText retypePasswordField;
    /**
     * Shared by both sign-up requests: it is shown before a request and dismissed in each
     * callback.
     */
    Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        progressDialog = DialogHelper.createTitledDialog(SignUpActivity.this, R.string.siging_up);
        usernameField = findViewById(R.id.activity_signup_username);
        emailField = findViewById(R.id.activity_signup_email);
        passwordField = findViewById(R.id.activity_signup_password);
        retypePasswordField = findViewById(R.id.activity_signup_retype_password);

        findViewById(R.id.activity_sign_up_submit).setOnClickListener(this);
        findViewById(R.id.activity_signup_sign_in_btn).setOnClickListener(this);
        findViewById(R.id.sign_in_button).setOnClickListener(this);

        TextView linkTerms = findViewById(R.id.linktoTerms);
        // Html.fromHtml turns the anchors into link spans, and the LinkMovementMethod set next
        // makes those spans respond to taps.
        linkTerms.setText(Html.fromHtml("By continuing you confirm that you have read and agree to the" +
                "<a href=\"https://booksite.example/terms/\">Terms of Service</a>" +
                " and <a href=\"https://booksite.example/privacy/\">Privacy Policy</a>  "));
        linkTerms.setMovementMethod(LinkMovementMethod.getInstance());
        linkTerms.setTextColor(getResources().getColor(R.color.black));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_sign_up_submit:
                boolean valid = true;
                // Rules in order: a trimmed username of at least 3 chars, a trimmed email of at
                // least 4, an untrimmed password of at least 6, an exact retype match, then the
                // email format. Example: username "abc" with email "a@b" passes the first rule and
                // fails the second, since "a@b" has 3 chars.
                if (usernameField.getText().toString().trim().length() < 3) {
                    valid = false;
                    showErrorMessage(R.string.user_name_error);
                } else if (emailField.getText().toString().trim().length() < 4) {
                    valid = false;
                    showErrorMessage(R.string.email_error);
                } else if (passwordField.getText().toString().length() < 6) {
                    valid = false;
                    showErrorMessage(R.string.password_error);
                } else if (!retypePasswordField.getText().toString().equals(passwordField.getText().toString())) {
                    valid = false;
                    showErrorMessage(R.string.password_not_match);
                } else if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
                    valid = false;
                    showErrorMessage(R.string.email_valid_error);
                }
                if (valid) {
                    // The dialog is shown before the network check, which is why the no-network
                    // branch below dismisses it again.
                    progressDialog.show();
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        RetrofitClient.getInstance()
                                .api
                                .signUp(
                                        usernameField.getText().toString().trim(),
                                        emailField.getText().toString().trim(),
                                        AppUtils.md5(passwordField.getText().toString()),
                                        AppUtils.getAndroidId(getApplicationContext()),
                                        "android",
                                        1
                                )
                                .enqueue(new Callback<ApiResponse<Object>>() {
                                    @Override
                                    public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                                        progressDialog.dismiss();
                                        // A non-successful HTTP status shows the generic error
                                        // without going through ApiUtils.dispatch.
                                        if (response == null || !response.raw().isSuccessful()) {
                                            showErrorMessage(R.string.something_went_wrong);
                                        } else {
                                            ApiUtils.dispatch(response.body(), new ApiCallback<ApiResponse<Object>>() {
                                                @Override
                                                public void onSuccess(ApiResponse<Object> response) {
                                                    // A successful sign-up does not log the user in. The
                                                    // snack stays until OK is tapped, and OK then opens
                                                    // LoginActivity.
                                                    showActionSnack("Success", "Please verify your email and then login.", "OK", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            AppUtils.openActivity(SignUpActivity.this, LoginActivity.class, true);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError() {
                                                    showErrorMessage(R.string.something_went_wrong);
                                                }

                                                @Override
                                                public void onClientError(ApiResponse<Object> response) {
                                                    showSnack(null, response.getErrorMessage(), false);
                                                }

                                                @Override
                                                public void onUnauthorized() {
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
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
            case R.id.activity_signup_sign_in_btn:
                AppUtils.openActivity(this, LoginActivity.class, true);
                break;

            case R.id.sign_in_button:
                if (!isFinishing()) {
                    if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                        showTitledMessage(R.string.network_error, R.string.network_error_msg);
                    } else {
                        // The default Google sign-in options are extended with requestEmail, and
                        // 6543 is the request code that onActivityResult matches.
                        startActivityForResult(GoogleSignIn.getClient(this,
                                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()).getSignInIntent(), 6543);
                    }
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 6543) {
            Task<GoogleSignInAccount> accountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when Google sign-in did not produce an account,
                // which leads to the catch at the end.
                GoogleSignInAccount account = accountTask.getResult(ApiException.class);
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    // Unlike the form route, the dialog is shown only after the network check, so
                    // the else branch has nothing to dismiss.
                    progressDialog.show();
                    RetrofitClient.getInstance()
                            .api
                            .signUpWithSocialMedia(
                                    account.getDisplayName(),
                                    account.getEmail(),
                                    AppUtils.md5(account.getId()),
                                    AppUtils.getAndroidId(getApplicationContext()),
                                    "android",
                                    2, account.getId()
                            )
                            .enqueue(new Callback<ApiResponse<User>>() {
                                @Override
                                public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                                    progressDialog.dismiss();
                                    if (response == null || !response.raw().isSuccessful()) {
                                        showErrorMessage(R.string.something_went_wrong);
                                    } else {
                                        ApiUtils.dispatch(response.body(), new ApiCallback<ApiResponse<User>>() {
                                            @Override
                                            public void onSuccess(ApiResponse<User> response) {
                                                // The returned user is saved so that SplashActivity,
                                                // which checks AccountPrefs.getUser, skips the login
                                                // screen on later launches.
                                                AccountPrefs.saveUser(getApplicationContext(), response.getData());
                                                AccountPrefs.setNotificationEnabled(SignUpActivity.this, true);
                                                AppUtils.openActivity(SignUpActivity.this, MainActivity.class, true);
                                            }

                                            @Override
                                            public void onError() {
                                                showErrorMessage(R.string.something_went_wrong);
                                            }

                                            @Override
                                            public void onClientError(ApiResponse<User> response) {
                                                showSnack(null, response.getErrorMessage(), false);
                                            }

                                            @Override
                                            public void onUnauthorized() {
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                                    progressDialog.dismiss();
                                    showErrorMessage(R.string.something_went_wrong);
                                }
                            });
                } else {
                    showTitledMessage(R.string.network_error, R.string.network_error_msg);
                }

            } catch (ApiException e) {
                // Calls BaseActivity's timed snack directly, with a fixed message instead of a
                // string resource.
                super.showSnack(null, "Unable to Login Using Google.", false);

            }
        }
    }
}
