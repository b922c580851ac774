/*
 * Turns a JSON response stream into a list of T, either an array read from a named field or a
 * single object read from the whole document. The static factories pick the mode by which class
 * they pass, the constructor records it in forArray, and parse branches on that flag. Before
 * either branch, a top-level "error" object is turned into an APIServerException by
 * ensureNotErrorOrThrowException.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ResponseParser<T> {

    private final Class<T[]> arrayClass;
    private final Class<T> regularClass;
    private final boolean forArray;

    public static <T> ResponseParser<T> ofArray(Class<T[]> arrayClass) {
        return new ResponseParser<T>(null, arrayClass);
    }

    public static <T> ResponseParser<T> ofSingleObject(Class<T> regularClass) {
        return new ResponseParser<T>(regularClass, null);
    }

    private ResponseParser(Class<T> regularClass, Class<T[]> arrayClass){
        this.regularClass = regularClass;
        this.arrayClass = arrayClass;
        // Each factory passes exactly one non-null class, so this flag alone selects the branch in
        // parse.
        forArray = arrayClass != null;
    }

    public List<T> parse(InputStream response, String nodeName) throws APIException{
        try {
            List<T> noResult = Collections.emptyList();
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            if (forArray){
                // If the named field is absent, the empty list is returned rather than an error.
                if (node.has(nodeName)){
                    T[] entities = objectMapper.treeToValue(
                            node.get(nodeName), arrayClass);
                    if (entities != null){
                        // Arrays.asList gives a fixed-size view, so callers cannot add to or
                        // remove from the result.
                        noResult = Arrays.asList(entities);
                    }
                }
            }
            else {
                // Single-object mode ignores nodeName and binds the whole document, re-serializing
                // the tree to text first.
                T entity = objectMapper.readValue(
                        node.toString(), regularClass);
                noResult = Collections.singletonList(entity);
            }
            return noResult;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }

    private void ensureNotErrorOrThrowException(JsonNode node) throws APIServerException{
        if (!node.has("error")){
            return;
        }
        JsonNode errorNode = node.get("error");
        // Missing fields fall back to defaults, so {"error":{"code":404}} throws with code 404 and
        // detail "".
        String errorDetail = errorNode.has("errorDetail") ? errorNode.get("errorDetail").asText("") : "";
        int code = errorNode.has("code") ? errorNode.get("code").asInt(0) : 0;
        throw new APIServerException(code, errorDetail);
    }

}
