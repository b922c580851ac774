/*
 * Declares a GET to /v2/page that returns one BlogResponse for the given tag and limit query
 * parameters.
 */
package com.tellalio.android.argus.api;

import com.tellalio.android.argus.api.model.BlogResponse;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BlogApi {
    @GET("/v2/page")
    Single<BlogResponse> getArticles(@Query("tag") String siteTag, @Query("limit") int limit);
}
