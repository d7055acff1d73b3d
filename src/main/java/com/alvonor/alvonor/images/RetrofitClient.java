package com.alvonor.alvonor.images;

import com.google.gson.Gson;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.BuiltInConverters;
import retrofit2.Retrofit;
import retrofit2.Retrofit$1;
import retrofit2.Utils;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A single shared client. It is built on the first getInstance call and reused afterwards.
 */
public final class RetrofitClient {
    private static RetrofitClient instance;
    public ArticleApi api;

    private RetrofitClient() {
        OkHttpClient client = new OkHttpClient();
        OkHttpClient.Builder builder = new OkHttpClient.Builder(client);
        builder.y = okhttp3.internal.c_2.a("timeout", TimeUnit.SECONDS);
        builder.z = okhttp3.internal.c_2.a("timeout", TimeUnit.SECONDS);
        builder.A = okhttp3.internal.c_2.a("timeout", TimeUnit.SECONDS);
        client = builder.build();

        // Retrofit.Builder setup, build() and create() written out inline
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        Utils.checkNotNull("https://reader.example/api/rest/v1/", "baseUrl == null");
        HttpUrl baseUrlObject = HttpUrl.e("https://reader.example/api/rest/v1/");

        Utils.checkNotNull(baseUrlObject, "baseUrl == null");
        List<String> pathSegments = baseUrlObject.d;

        // The last path segment must be empty, so the base URL has to end in '/'. For
        // ".../api/rest/v1/" it is "". Relative paths like "RestArticle/home" then resolve under
        // v1/ instead of replacing it.
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrlObject);
        }

        retrofitBuilder.c = baseUrlObject;
        retrofitBuilder.b = Utils.checkNotNull((Call.Factory) Utils.checkNotNull(client, "client == null"), "factory == null");
        Gson gson = new Gson();
        GsonConverterFactory factory = new GsonConverterFactory(gson);
        retrofitBuilder.d.add(Utils.checkNotNull(factory, "factory == null"));
        HttpUrl mainRetrofitUrl = retrofitBuilder.c;
        if (mainRetrofitUrl == null) throw new IllegalStateException("Base URL required.");

        Call.Factory mainRetrofitCallFactory = retrofitBuilder.b;
        // Only a fallback. The client set above is used here.
        if (mainRetrofitCallFactory == null) mainRetrofitCallFactory = new OkHttpClient();

        Executor callbackExecutor = retrofitBuilder.f;
        if (callbackExecutor == null) callbackExecutor = retrofitBuilder.a.b();

        List adapterFactories = new ArrayList<>(retrofitBuilder.e);
        adapterFactories.addAll(retrofitBuilder.a.a(callbackExecutor));

        // Order matters because the first converter that accepts a type wins. BuiltInConverters
        // comes first, then Gson, then the platform defaults.
        List converterFactories = new ArrayList<>(1 + retrofitBuilder.d.size() + retrofitBuilder.a.d());
        converterFactories.add(new BuiltInConverters());
        converterFactories.addAll(retrofitBuilder.d);
        converterFactories.addAll(retrofitBuilder.a.c());

        Retrofit retrofit = new Retrofit(
                mainRetrofitCallFactory, mainRetrofitUrl,
                Collections.unmodifiableList(converterFactories),
                Collections.unmodifiableList(adapterFactories),
                callbackExecutor, retrofitBuilder.g);

        // Rejects an invalid ArticleApi before any proxy is created.
        Utils.validateServiceInterface(ArticleApi.class);

        if (retrofit.f) retrofit.eagerlyValidateMethods(ArticleApi.class);

        // Every ArticleApi method call goes through this proxy to the Retrofit instance built
        // above.
        api = (ArticleApi) Proxy.newProxyInstance(ArticleApi.class.getClassLoader(), new Class[]{ArticleApi.class},
                new Retrofit$1(retrofit, ArticleApi.class));
    }

    public static RetrofitClient getInstance() {
        if (instance == null) instance = new RetrofitClient();
        return instance;
    }
}
