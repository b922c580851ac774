/*
 * Loads the users who liked one parent item and shows them in a two-line list. The parent id and
 * type travel in the argument bundle set by create. onCreate turns them into a LikesRequest and
 * starts it asynchronously, with the fragment itself as the callback. The hosting activity hears
 * about progress through the OnDataDownloaded listener captured in onAttach: onStartDownload when
 * the request begins, and onDataDownloadedSuccess with the item count when it ends, with a count
 * of zero on failure.
 */
package com.tellalio.android.argus.community;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.LikesRequest;
import com.tellalio.android.argus.community.twoline.UserPointerTwoLineListAdapter;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.List;

public class LikesFragment extends TitledFragment implements API.OnAPIAsyncResponseWeak<List<Like>>
{
	private static final String LOG_TAG = LikesFragment.class.getSimpleName();

	public static final String PARENT_ID = "PARENT_ID";
	public static final String PARENT_TYPE = "PARENT_TYPE";

	private ListView listView;
	/**
	 * Null when the host activity does not implement OnDataDownloaded, so every use is guarded.
	 */
	private UserPointerListFragment.OnDataDownloaded listener;

	/**
	 * Both values may be null; a null or unknown type later falls back to the news feed endpoint.
	 */
	public static LikesFragment create(String parentId, String parentType) {
		LikesFragment f = new LikesFragment();

		Bundle args = new Bundle();
		args.putString(PARENT_ID, parentId);
		args.putString(PARENT_TYPE, parentType);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// onAttach runs before onCreate, so the listener is already in place when onStartDownload
		// fires below.
		if (activity instanceof UserPointerListFragment.OnDataDownloaded) {
			listener = (UserPointerListFragment.OnDataDownloaded) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance does not run onCreate again on configuration changes, so the request
		// is sent once and its callback still reaches this object.
		setRetainInstance(true);

		if (listener != null) {
			listener.onStartDownload(getPageTitle());
		}

		final String endPointTypeStr = getArguments().getString(PARENT_TYPE);
		// Only a PARENT_TYPE equal to EndPointType.CHECK_IN.toString() selects CHECK_IN; null or
		// any other string keeps NEWS_FEED.
		EndPointType endPointType = EndPointType.NEWS_FEED;
		if (EndPointType.CHECK_IN.toString().equals(endPointTypeStr))
			endPointType = EndPointType.CHECK_IN;

		API.getInstance().asyncCallRequest(
			new LikesRequest(endPointType, getArguments().getString(PARENT_ID)),
			LikesFragment.this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		boolean attachToRoot = false;
		View v = inflater.inflate(R.layout.activity_likes, container, attachToRoot);

		listView = (ListView) v.findViewById(R.id.activity_likes_listview);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that a response arriving after the view is gone is dropped by the listView
		// check in onAPIRequestSuccess.
		listView = null;
	}

	@Override
	public String getPageTitle() { return "LikesFragment";}
	@Override
	public void setPageTitle(CharSequence pageTitle) {}

	@Override
	public void onAPIRequestSuccess(APIRequest<List<Like>> apiRequest, List<Like> response) {
		// The response may arrive after the user has left or after the view was destroyed. In that
		// case it is discarded without filling the list or notifying the listener.
		if (ContextUtils.isDetachedOrAttachedToFinishing(this) || listView == null) return;
		if (getActivity() == null) return; // If the fragment is not attached, just ignore the response.

		ColorStateList ctitle = ColorStateList.valueOf(Color.BLACK);
		ColorStateList cdescription =
			ColorStateList.valueOf(ContextCompat.getColor(
				getActivity(), R.color.user_details_gray));

		int paddingInPixels = 8;
		UserPointerTwoLineListAdapter adapter =
			new UserPointerTwoLineListAdapter(getActivity(), ctitle, getString(R.string.tap_to_see_details),
				cdescription, paddingInPixels);
		// The response is copied into a new list before it is handed to the adapter.
		adapter.addAll(new ArrayList<>(response));
		listView.setAdapter(adapter);

		if (listener != null) {
			listener.onDataDownloadedSuccess(getPageTitle(), response.size());
		}
	}

	@Override
	public void onAPIRequestFailure(APIRequest<List<Like>> apiRequest, APIException apiException)
	{
		ExceptionHandlerResolver.resolveApiFailure(getActivity(), apiRequest, apiException, null);
		Log.w(LOG_TAG, "Error while attempting to retrieve a list of likes from the API",
			apiException);

		// A failure is reported through the success callback with a count of zero, which lets the
		// host hide its progress indicator.
		if (listener != null) {
			listener.onDataDownloadedSuccess(getPageTitle(), 0);
		}
	}
}
