package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.NewsFeed;
import com.tellalio.android.argus.api.model.Session;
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
 * Retrieves the list of newsfeed data.
 * <p/>
 * The items are fetched from the path given by {@link #mOrigin}; extra filters can be added:
 * <ul>
 * <li><p>requestNewsFeedBuilder.setTag(String) = filters the result set by tag</li>
 * <li><p>requestNewsFeedBuilder.setModifiedAfter(Long) = the timestamp for paging towards
 * newer items</li>
 * <li><p>requestNewsFeedBuilder.setModifiedBefore(Long) = the timestamp for paging towards
 * older items</li>
 * <li><p>requestNewsFeedBuilder.setLimit(Integer) = indicates how many items should be fetched
 * per single request</li>
 * </ul>
 * 
 */
public class NewsFeedsRequest extends AbstractAPIRequest<List<NewsFeed>> {

    /**
     * NewsFeedBuilder class for creating NewsFeedsRequest objects.
     * 
     */
    public static class Builder
            implements AbstractAPIRequest.Builder<List<NewsFeed>> {
        /**
         * Left unset, the request is built with a null session, the same as the one-argument
         * request constructor.
         */
        protected Session mSession;
        private final NewsFeedSourceOrigin mOrigin;
        private String            		   mTag;
        private Long                      mModifiedBefore;
        private Long  				   	   mModifiedAfter;
        private Integer              	   mLimit;

        /**
         * NewsFeedBuilder initialization constructor.
         * 
         * @param aOrigin - is required.
         */
        public Builder(@NonNull NewsFeedSourceOrigin aOrigin) {
            // The origin alone picks the request path; the other builder fields only become query
            // parameters.
            mOrigin = aOrigin;
        }
        
        /**
         * Factory shortcuts: each one fixes the origin, and the optional filters can then be
         * chained on the returned builder.
         */
        public static final Builder newNewsFeedBuilder() {
        	return new Builder(new MyNewsFeedSourceOrigin());
        }
        
        public static final Builder newPublicNewsFeedBuilder() {
        	return new Builder(new MyPublicVisibleNewsFeedSourceOrigin());
        }
        
        /**
         * The user id is stored as given; it is URL-encoded only when the path is built.
         */
        public static final Builder newUserPublicNewsFeedBuilder(@NonNull String aUserId) {
        	return new Builder(new OtherUserNewsFeedSourceOrigin(aUserId));
        }

        public static final Builder newDiscoverBuilder() {
            return new Builder(new DiscoverSourceOrigin());
        }
        

        public Builder setSession(Session aSession) {
            mSession = aSession;

            return this;
        }

        public Builder setTag(String aTag) {
            mTag = aTag;

            return this;
        }

        public Builder setModifiedAfter(Long aModifiedAfter) {
            mModifiedAfter = aModifiedAfter;

            return this;
        }

        public Builder setModifiedBefore(Long aModifiedBefore) {
            mModifiedBefore = aModifiedBefore;

            return this;
        }

        public Builder setLimit(Integer aLimit) {
            mLimit = aLimit;

            return this;
        }

        @Override
        public NewsFeedsRequest build() {
            // Every field is passed through unchanged, so any filter left unset stays null and is
            // left out of the query.
            return new NewsFeedsRequest(mSession, mOrigin, mTag, mModifiedBefore,
                    mModifiedAfter, mLimit);
        }
    }
    
    /**
     * The constructor is package-private, so origins can only be subclassed inside this package.
     */
    public static abstract class NewsFeedSourceOrigin {
    	
    	NewsFeedSourceOrigin() { }
    	
    	public abstract String getEncodedPath();
    	
    }
    
    public static class MyNewsFeedSourceOrigin extends NewsFeedSourceOrigin {

    	@Override
    	public String getEncodedPath() {
    		return "v2/newsfeed";
    	}
    	
    }
    
    public static class MyPublicVisibleNewsFeedSourceOrigin extends NewsFeedSourceOrigin {
    	
    	@Override
    	public String getEncodedPath() {
    		return "v2/newsfeed/public";
    	}
    	
    }
    
    public static class OtherUserNewsFeedSourceOrigin extends NewsFeedSourceOrigin {
    	
    	private final String mUserId;
    	
    	/**
    	 * @param aUserId
    	 * 		- the other user's id.
    	 */
    	public OtherUserNewsFeedSourceOrigin(@NonNull String aUserId) {
    		mUserId = aUserId;
    	}
    	
    	public String getUserId() { return mUserId; }
    	
    	@Override
    	public String getEncodedPath() {
    		// The id is inserted through formatURLEncoded, so characters in it that are not
    		// allowed in a path segment cannot change the path.
    		return formatURLEncoded("v2/users/%s/newsfeed", getUserId());
    	}
    	
    }

    /**
     * Discover origin.
     */
    public static class DiscoverSourceOrigin extends NewsFeedSourceOrigin {

        @Override
        public String getEncodedPath() {
            return "v2/discover";
        }
    }

    private final NewsFeedSourceOrigin mOrigin;
    private String                     mTag;
    private Long                       mModifiedBefore;
    private Long  				   	   mModifiedAfter;
    private Integer                    mLimit;

    /**
     * Calls {@link #NewsFeedsRequest(Session, NewsFeedSourceOrigin, String, Long, Long, Integer)} with null {@link Session}.
     * 
     * @param aOrigin
     *            - the url path to be used.
     */
    public NewsFeedsRequest(@NonNull NewsFeedSourceOrigin aOrigin) {
        this(null, aOrigin, null, null, null, null);
    }

    /**
     * This is master constructor which initializes the fields.
     * 
     * Calls {@link #AbstractAPIRequest(String, Session)}
     * with provided {@link Session} and "GET".
     * 
     * 
     * @param aSession
     *            - the session owner.
     * @param aOrigin
     *            - the news feed origin.
     * @param aTag
     *            - the tag to filter the news feeds by.
     * @param aModifiedBefore
     *            - the highest value of feed modifiedAt.
     * @param aModifiedAfter
     *            - the lowest value of feed modifiedAt.
     * @param aLimit
     *            - the limit of next fetched items.
     */
    public NewsFeedsRequest(Session aSession, @NonNull NewsFeedSourceOrigin aOrigin, String aTag,
            Long aModifiedBefore,
            Long aModifiedAfter, Integer aLimit) {
        // Always a GET request; the session may be null.
        super("GET", aSession);

        mOrigin = aOrigin;
        mTag = aTag;
        mModifiedBefore = aModifiedBefore;
        mModifiedAfter = aModifiedAfter;
        mLimit = aLimit;
    }

    /**
     * @return
     *     - the news feed's origin.
     */
    public NewsFeedSourceOrigin getOrigin() {
    	return mOrigin;
    }
    
	@Override
	public String getEncodedPath() {
		// The path comes entirely from the origin, so two requests with different origins differ
		// only in their path.
		return getOrigin().getEncodedPath();
	}

    /**
     * @return
     *         - the tag of the news feeds which should be fetched.
     */
    public String getTag() {
        return mTag;
    }

    /**
     * @return
     *         - the modifiedAt lowest value a news feed could have to get successfully
     *         fetched.
     */
    public Long getModifiedAfter() {
        return mModifiedAfter;
    }

    /**
     * @return
     *         - the modifiedAt highest value a news feed could have in order to get successfully
     *         fetched.
     */
    public Long getModifiedBefore() {
        return mModifiedBefore;
    }

    /**
     * @return
     *         - the limit of fetched news feeds.
     */
    public Integer getLimit() {
        return mLimit;
    }
    
    @Override
	public Map<String, String> getHttpParameters() {
		// Each parameter is added only when its field is non-null, so a request with no filters
		// sends no parameters at all.
		HashMap<String, String> map = new HashMap<String, String>(4);
		// Timestamps are sent as plain decimal longs, for example 1500000000000 becomes
		// "1500000000000".
		if (mModifiedBefore != null) map.put("modifiedBefore", String.valueOf(mModifiedBefore.longValue()));
		if (mModifiedAfter  != null) map.put("modifiedAfter", String.valueOf(mModifiedAfter.longValue()));
		if (mLimit != null) map.put("limit", String.valueOf(mLimit));
		if (mTag != null) map.put("tag", mTag);
		return map;
	}

	private static final String NODE = "news";
    
    @Override
    public List<NewsFeed> parseResponse(InputStream stream) throws APIException {
		// An absent or empty array yields this shared immutable empty list, never null.
		List<NewsFeed> newsFeeds = Collections.emptyList();
        try {
        	ObjectMapper mapper = getSharedObjectMapper();
        	JsonNode node = mapper.readTree(stream);
        	ensureNotErrorOrThrowException(node);			// Check for error explicitly
        	// A missing "news" key is treated as a parse failure and ends up as an APIException
        	// through the IOException catch below.
        	if (!node.has(NODE))							// Check for the result node
        		throw new JsonParseException("Could not parse response!", null);
        	NewsFeed[] allFeeds;
        	// The array is wrapped without copying; unmodifiableList keeps callers from changing
        	// the result.
        	if ((allFeeds = mapper.treeToValue(node.get(NODE), NewsFeed[].class)) != null && allFeeds.length > 0)
				newsFeeds = Collections.unmodifiableList(Arrays.asList(allFeeds));
        } catch (IOException e) { throw new APIException(e); }
		return newsFeeds;
    }
}
