package com.tellalio.android.argus.api.request;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Implementation of the API for user photos upload.
 * 
 */
public class PhotoUploadRequest
extends AbstractAPIRequest<HashMap<String, Object>> {
	
	// Helper constants
	private static final MediaType MEDIA_TYPE_IMAGE_JPEG = MediaType.parse("image/jpeg");

	public static class Builder implements AbstractAPIRequest.Builder<HashMap<String, Object>> {
		
		private Session mSession;
		private final Uri mPhotoUri;
		
		/**
		 * The URI has to be a file: URI, because getRequestBody turns it into a File.
		 */
		public Builder(@NonNull Uri aPhotoUri) {
			mPhotoUri = aPhotoUri;
		}
		
		public Builder addSession(Session aSession) {
			 mSession = aSession;
			 return this;
		}

		@Override
		public PhotoUploadRequest build() {
			return new PhotoUploadRequest(mSession, mPhotoUri);
		}
		
	}
	
	private Uri mPhotoUri;
	
	/**
	 * Calls {@link #PhotoUploadRequest(Session, Uri)} with null {@link Session}.
	 * 
	 * @param aPhotoUri {@link Uri} to the image to be uploaded.
	 */
	public PhotoUploadRequest(@NonNull Uri aPhotoUri) {
		this(null, aPhotoUri);
	}
	
	/**
	 * Calls {@link #AbstractAPIRequest(String, Session)} with
	 * provided {@link Session} and "POST".
	 * 
	 * @param aSession {@link Session} representing the logged in user.
	 * @param aPhotoUri {@link Uri} to the image to be uploaded.
	 */
	public PhotoUploadRequest(Session aSession, @NonNull Uri aPhotoUri) {
		super("POST", aSession);
		mPhotoUri = aPhotoUri;
	}
	
	@NonNull 
	public Uri getPhotoUri() { return mPhotoUri; }
	
	@Override
	public String getEncodedPath() {
		return "v2/photos";
	}
	
	@Override
	public Map<String, String> getHttpParameters() {
		// No query parameters; the photo goes in the multipart body.
		return null;
	}
	
	@Override
	public RequestBody getRequestBody() {
		MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
		multipartBuilder.setType(MultipartBody.FORM);
		// URI.create followed by new File throws IllegalArgumentException if the URI is not an
		// absolute file: URI.
		File photoFile = new File(URI.create(mPhotoUri.toString()));
		// The part is always labelled image/jpeg and named "image", whatever the file actually
		// contains; no filename is sent.
		multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"image\""), RequestBody.create(MEDIA_TYPE_IMAGE_JPEG, photoFile));
		return multipartBuilder.build();
	}
	
	@Override
	public HashMap<String, Object> parseResponse(InputStream stream) throws APIException {
		try {
			ObjectMapper mapper = getSharedObjectMapper();
			JsonNode node = mapper.readTree(stream);
			ensureNotErrorOrThrowException(node);
			// The whole response object is returned as an untyped map.
			return mapper.treeToValue(node, HashMap.class);
		} catch (IOException e) { throw new APIException(e); }
	}
	
}
