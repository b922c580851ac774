/*
 * Uploads a JPEG photo to v2/photos for food recognition and maps the reply to a
 * FoodRecognitionResult. The photo is given as an Android Uri, either through a constructor or
 * through the nested Builder, which also takes an optional Session. getRequestBody turns the Uri
 * into a File and sends it as a multipart form with a single part. The whole JSON reply is bound
 * to the result type once it has passed the error check.
 */
package com.tellalio.android.argus.api.request;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FoodRecognitionResult;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadFoodPhotoRequest extends AbstractAPIRequest<FoodRecognitionResult> {

    private final static MediaType MEDIA_TYPE_IMAGE_JPEG = MediaType.parse("image/jpeg");

    private Uri mPhotoUri;

    /**
     * Collects the required photo Uri up front and the optional session through addSession, which
     * returns the builder so calls can be chained before build.
     */
    public static class Builder implements AbstractAPIRequest.Builder<FoodRecognitionResult> {

        private final Uri mPhotoUri;

        private Session mSession;

        public Builder(@NonNull Uri photoUri) {
            mPhotoUri = photoUri;
        }

        public Builder addSession(Session session) {
            mSession = session;

            return this;
        }

        @Override
        public UploadFoodPhotoRequest build() {
            return new UploadFoodPhotoRequest(mSession, mPhotoUri);
        }

    }

    public UploadFoodPhotoRequest(@NonNull Uri photoUri) {
        this(null, photoUri);
    }

    public UploadFoodPhotoRequest(Session session, @NonNull Uri photoUri) {
        super("POST", session);

        mPhotoUri = photoUri;
    }

    public @NonNull Uri getPhotoUri() {
        return mPhotoUri;
    }

    @Override
    public String getEncodedPath() {
        // The foodrecognition=true query is part of the path string itself, not of the HTTP
        // parameters.
        return "v2/photos?foodrecognition=true";
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // Returns null, so no parameters are supplied beyond the query already in the path.
        return null;
    }

    @Override
    public RequestBody getRequestBody() {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

        multipartBuilder.setType(MultipartBody.FORM);

        File photoFile = new File(URI.create(mPhotoUri.toString()));
        // The server receives the file under the form field name "image" with type image/jpeg,
        // whatever the file's real format is.
        multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"image\""),
                RequestBody.create(MEDIA_TYPE_IMAGE_JPEG, photoFile));

        return multipartBuilder.build();
    }

    @Override
    public FoodRecognitionResult parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootNode = objectMapper.readTree(responseStream);

            ensureNotErrorOrThrowException(rootNode);

            // The whole root is bound to FoodRecognitionResult, with no wrapper member.
            FoodRecognitionResult foodRecognitionResult = objectMapper.treeToValue(rootNode, FoodRecognitionResult.class);

            return foodRecognitionResult;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }

}
