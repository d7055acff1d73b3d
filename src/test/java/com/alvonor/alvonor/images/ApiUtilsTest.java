/*
 * Checks how ApiUtils.dispatch picks one of four callbacks from a parsed response's status code
 * and fields, using Gson to build each response from JSON.
 */
package com.alvonor.alvonor.images;

import static org.junit.Assert.assertEquals;

import com.alvonor.alvonor.models.api.ApiResponse;
import com.google.gson.Gson;

import org.junit.Test;

public class ApiUtilsTest {

    /** Records which outcome dispatch chose. */
    private static String route(String json) {
        StringBuilder seen = new StringBuilder();
        // A null input passes a null response, the case of no body at all.
        ApiResponse<Object> response = json == null ? null : new Gson().fromJson(json, ApiResponse.class);
        // Each callback appends its name, so a call to two of them would show as joined text such
        // as "successerror" and fail the check.
        ApiUtils.dispatch(response, new ApiCallback<ApiResponse<Object>>() {
            @Override
            public void onSuccess(ApiResponse<Object> r) {
                seen.append("success");
            }

            @Override
            public void onUnauthorized() {
                seen.append("unauthorized");
            }

            @Override
            public void onClientError(ApiResponse<Object> r) {
                seen.append("client:").append(r.getErrorMessage());
            }

            @Override
            public void onError() {
                seen.append("error");
            }
        });
        return seen.toString();
    }

    @Test
    public void statusCodeChoosesTheOutcome() {
        assertEquals("success", route("{\"statusCode\":200,\"data\":{}}"));
        assertEquals("client:Invalid email", route("{\"statusCode\":400,\"status\":\"Bad Request\",\"errorMessage\":\"Invalid email\"}"));
        // Status 400 goes to onClientError only when it has an error message; without one it falls
        // through to onError.
        assertEquals("error", route("{\"statusCode\":400}"));
        assertEquals("unauthorized", route("{\"statusCode\":401}"));
        // A 500 goes to onError even when it carries a message.
        assertEquals("error", route("{\"statusCode\":500,\"message\":\"down\"}"));
        assertEquals("error", route(null));
    }
}
