/*
 * Lazily builds one shared ArticleApi on an OkHttp client with 60-second connect, read and write
 * timeouts, using Gson for JSON bodies and BASE_URL as the root every ArticleApi path resolves
 * against. Callers reach it through getInstance().api.
 */
package com.alvonor.alvonor.images;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitClient {
    private static RetrofitClient instance;
    public ArticleApi api;

    /**
     * The server's REST root. The system property "alvonor.api" points the app at another server,
     * such as the stand-in on this machine.
     */
    public static final String BASE_URL = System.getProperty("alvonor.api", "https://reader.example/api/rest/v1/");

    private RetrofitClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        api = retrofit.create(ArticleApi.class);
    }

    /**
     * The first call builds the client; later calls return the same object and its api.
     */
    public static RetrofitClient getInstance() {
        if (instance == null) instance = new RetrofitClient();
        return instance;
    }
}
