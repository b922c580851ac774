/*
 * Creates Retrofit service proxies for the blog and referral endpoints. Each call builds a new
 * Retrofit from the server URI and HTTP client held by API's singleton, with RxJava2 call
 * adaptation and Gson conversion, so the URI is read again on every call.
 */
package com.tellalio.android.argus.api;

import android.support.annotation.NonNull;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {

    public static BlogApi getBlogApi() {
        final Retrofit retrofit = getRetrofit();
        return retrofit.create(BlogApi.class);
    }

    public static ReferralsApi getReferralsAPI() {
        final Retrofit retrofit = getRetrofit();
        return retrofit.create(ReferralsApi.class);
    }

    @NonNull
    private static Retrofit getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(API.getInstance().getServerUri().toString())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(API.getInstance().getClient())
                .build();
    }

}
