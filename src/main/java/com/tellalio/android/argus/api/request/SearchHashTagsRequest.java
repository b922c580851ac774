package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches hashtags containing the given text and returns the matching tags.
 */
public class SearchHashTagsRequest extends AbstractAPIRequest<List<String>>{

    private String hashTag;

    /**
     * Usage: searches all hash tags which contain the given input hashTag.<br/>
     * Example: if we are looking for all hash tags which contain ac we will search with 'ac' and
     * we get back tags like #activity etc.
     * @param hashTag hash tag to use for search
     */
    public SearchHashTagsRequest(String hashTag) {
        super("GET");
        this.hashTag = hashTag;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // The search text is sent as the single query parameter "s".
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("s", hashTag);
        return params;
    }

    @Override
    public String getEncodedPath() {
        return "v2/hashtags";
    }

    @Override
    public List<String> parseResponse(InputStream response) throws APIException {
        try {
            List<String> noResult = Collections.emptyList();
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // JsonParseException is an IOException, so a missing "hashtags" key surfaces as an
            // APIException.
            if (!node.has("hashtags")){
                throw new JsonParseException("Could not parse response!", null);
            }
            String[] tags = objectMapper.treeToValue(node.get("hashtags"), String[].class);
            // A null or empty array yields the shared empty list. Otherwise the result is an
            // unmodifiable list.
            if (tags != null && tags.length > 0){
                noResult = Collections.unmodifiableList(Arrays.asList(tags));
            }
            return noResult;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }

}
