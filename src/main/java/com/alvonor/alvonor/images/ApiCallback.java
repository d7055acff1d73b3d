/*
 * Receives an API outcome; ApiUtils.dispatch calls exactly one method.
 */
package com.alvonor.alvonor.images;

public interface ApiCallback<T> {
    void onSuccess(T response);

    void onUnauthorized();

    void onClientError(T response);

    void onError();
}
