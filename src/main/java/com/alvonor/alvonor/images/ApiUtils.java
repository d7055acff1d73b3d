/*
 * Routes an ApiResponse to one ApiCallback method by status code, and builds upload URLs from the
 * REST base.
 */
package com.alvonor.alvonor.images;

import com.alvonor.alvonor.models.api.ApiResponse;

public final class ApiUtils {
    /**
     * A null response gives onError, 200 onSuccess, 401 onUnauthorized, and any other code, such
     * as 404 or 500, onError.
     */
    public static <T> void dispatch(ApiResponse<T> response, ApiCallback<ApiResponse<T>> callback) {
        if (response == null) {
            callback.onError();
            return;
        }

        int code = response.getStatusCode();
        switch (code) {
            case 200:
                callback.onSuccess(response);
                break;

            case 400:
                // a 400 without status or message text counts as a generic error
                if (response.getStatus().length() > 0 || response.getMessage().length() > 0) callback.onClientError(response);
                else callback.onError();
                break;

            case 401:
                callback.onUnauthorized();
                break;

            default:
                callback.onError();
                break;
        }
    }

    /**
     * Swaps the REST segment for uploads/, so a base ending in api/rest/v1/ and name a.png give
     * api/uploads/a.png; a base without rest/v1/ stays unchanged before the name.
     */
    public static String buildUploadUrl(String name) {
        return RetrofitClient.BASE_URL.replace("rest/v1/", "uploads/") + name;
    }
}
