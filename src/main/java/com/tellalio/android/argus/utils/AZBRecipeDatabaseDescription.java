package com.tellalio.android.argus.utils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson-bound description of a downloadable recipe database.
 */
public class AZBRecipeDatabaseDescription {
    /**
     * Metadata url key.
     */
    @JsonProperty("metadata_url")
    public String metaDataUrl;
    /**
     * Version number.
     */

    public int version;
    /**
     * Url string, downloadable db is gotten from this url.
     */
    public String url;
    /**
     * Type of the database.
     */
    public String type;
}
