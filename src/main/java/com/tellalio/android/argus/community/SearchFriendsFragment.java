/*
 * Searches for people on the server as the user types and shows the matches without checkboxes.
 * Each query from onNewSearch is debounced through a main-looper Handler and a single reusable
 * FirstMessageRunnable, which sends a FriendSearchRequest and refills the inherited adapter with
 * the response.
 */
package com.tellalio.android.argus.community;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendSearchRequest;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.List;

public class SearchFriendsFragment extends AbstractFriendsFragment
{
	/**
	 * Milliseconds a query must stay unchanged before a request is sent.
	 */
	private static final int SEARCH_DELAY = 1000;

	private static final String LOG_TAG = SearchFriendsFragment.class.getSimpleName();

	private Handler handler;
	private FirstMessageRunnable messageRunnable;

	/**
	 * One instance is reused for every search; only its message changes, and run reads it at the
	 * moment the delayed post fires.
	 */
	private class FirstMessageRunnable implements Runnable
	{
		private String message = "";

		public void setMessage(String message)
		{
			this.message = message;
		}

		@Override
		public void run()
		{
			API.getInstance().asyncCallRequest(new FriendSearchRequest(message), apiResponse);
		}

		private final API.OnAPIAsyncResponse<List<UserPointer>> apiResponse =
			new API.OnAPIAsyncResponse<List<UserPointer>>()
			{
				@Override
				public void onAPIRequestSuccess(APIRequest<List<UserPointer>> apiRequest, List<UserPointer> response)
				{
					// Only the activity state is checked here; the rows of each response replace
					// any earlier ones.
					if (!ContextUtils.isNotFinishing(getActivity())) return;

					adapter.clear();
					adapter.addAll(response);
					adapter.notifyDataSetChanged();

					onDataDownloadedSuccess(getPageTitle(), response.size());
				}

				@Override
				public void onAPIRequestFailure(APIRequest<List<UserPointer>> apiRequest, APIException apiException)
				{
					Log.w(LOG_TAG, "Error while retrieving a list of users from the API",
						apiException);
					ExceptionHandlerResolver.resolveApiFailure(getActivity(), apiRequest, apiException, null);
				}
			};
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created in onCreate, so onNewSearch cannot run before it without failing on a null
		// handler.
		handler = new Handler(Looper.getMainLooper());
		messageRunnable = new FirstMessageRunnable();
	}

	@Override
	protected boolean showKeyboardOnStart()
	{
		return true;
	}

	@Override
	protected void onNewSearch(String filterQuery)
	{
		// Cancelling every pending post restarts the wait. If "a", "ab" and "abc" are typed less
		// than 1000 ms apart, one request is sent, for "abc", 1000 ms after the last key.
		handler.removeCallbacksAndMessages(null);
		messageRunnable.setMessage(filterQuery);
		handler.postDelayed(messageRunnable, SEARCH_DELAY);
	}

	@Override
	public String getSearchCaption()
	{
		return getString(R.string.find_people);
	}

	@Override
	public int getCheckboxVisibility()
	{
		return View.GONE;
	}

	@Override
	public void onSave()
	{
	}
}
