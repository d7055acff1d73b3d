/*
 * Lets a user request a password reset by e-mail. Submit trims and checks the address, shows a
 * progress dialog, and posts the address with the platform name and a device label. Every outcome
 * dismisses the dialog and shows a snack, and success offers an OK action that closes the screen.
 */
package com.alvonor.alvonor.activities;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DialogHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailField;
    /**
     * Created once in onCreate and reused for every submit; it is shown before the network check,
     * so both the offline branch and the callbacks must dismiss it.
     */
    Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        progressDialog = DialogHelper.createTitledDialog(this, R.string.sending_request);

        emailField = findViewById(R.id.activity_forget_email);
        findViewById(R.id.activity_forget_back).setOnClickListener(this);
        findViewById(R.id.activity_forget_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_forget_back:
                finish();
                break;
            case R.id.activity_forget_submit:
                boolean isValid = true;

                // Checks stop at the first failure: fewer than 4 trimmed characters reports
                // email_error, otherwise a malformed address reports email_valid_error. For
                // example "a@b" fails the length check, while "abcd" passes it and fails the
                // format check.
                if (emailField.getText().toString().trim().length() < 4) {
                    showErrorSnack(R.string.email_error);
                    isValid = false;
                } else if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
                    showErrorSnack(R.string.email_valid_error);
                    isValid = false;
                }
                if (isValid) {
                    progressDialog.show();

                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        // The device label joins Build.MANUFACTURER and Build.MODEL with " - ".
                        Call<ApiResponse<Object>> call = RetrofitClient.getInstance().api.forgetPassword(emailField.getText().toString().trim(), "android", Build.MANUFACTURER + " - " + Build.MODEL);
                        call.enqueue(new Callback<ApiResponse<Object>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                                // Dismissed first so the dialog never stays up over a result
                                // snack.
                                progressDialog.dismiss();
                                // A non-2xx HTTP status skips dispatch and shows the generic
                                // error.
                                if (response != null && response.raw().isSuccessful()) {
                                    ApiUtils.dispatch(response.body(), new ApiCallback() {
                                        @Override
                                        public void onError() {
                                            showErrorSnack(R.string.something_went_wrong);
                                        }

                                        @Override
                                        public void onUnauthorized() {

                                        }

                                        @Override
                                        public final void onSuccess(Object data) {
                                            // Tapping OK finishes the activity.
                                            showActionSnackAtTop("Success", "We have sent the password reset instructions to your e-mail.", "OK", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    finish();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onClientError(Object data) {
                                            // On a client error the dispatched object is the same
                                            // response, so its error message is shown as the
                                            // server worded it.
                                            ApiResponse<Object> objectApiResponse = (ApiResponse<Object>) data;
                                            showSnack(null, objectApiResponse.getErrorMessage(), true);
                                        }
                                    });
                                } else
                                    showErrorSnack(R.string.something_went_wrong);
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                                // Reached when no HTTP response arrives or the body cannot be
                                // converted; the user can submit again.
                                progressDialog.dismiss();
                                showErrorSnack(R.string.something_went_wrong);
                            }
                        });
                    } else {
                        // The dialog was shown just above, so it is closed again before the
                        // offline message.
                        progressDialog.dismiss();
                        showNetworkErrorSnack();
                    }
                }
                break;
        }
    }
}
