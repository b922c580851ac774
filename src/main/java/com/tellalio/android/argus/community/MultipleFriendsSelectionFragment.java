/*
 * Shows the user's friend list with checkboxes, pre-ticks the friends passed in, and returns the
 * ticked ones to the calling activity. onCreate starts a FriendsFlatRequest. When it succeeds,
 * friends whose ids match the pointers stored in the arguments are flagged as selected and the
 * inherited adapter is refilled. Typing in the search box filters that adapter locally instead of
 * querying the server. onSave gathers every selected adapter item and ends the activity with them
 * as its result.
 */
package com.tellalio.android.argus.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendsFlatRequest;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.List;

public class MultipleFriendsSelectionFragment extends AbstractFriendsFragment
{
	private static final String LOG_TAG = MultipleFriendsSelectionFragment.class.getSimpleName();
	/**
	 * Argument key for the pre-selected pointers; it is read back only in onAPIRequestSuccess.
	 */
	private static final String USER_POINTERS_KEY = "USER_POINTERS_KEY";

	/** The given user pointers are shown as selected in the friends list. */
	public static MultipleFriendsSelectionFragment create(
		ArrayList<UserPointer> userPointers)
	{
		final Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(USER_POINTERS_KEY, userPointers);

		MultipleFriendsSelectionFragment f = new MultipleFriendsSelectionFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		API.getInstance().asyncCallRequest(new FriendsFlatRequest(null), apiResponse);
	}

	@Override
	protected boolean showKeyboardOnStart()
	{
		return false;
	}

	private final API.OnAPIAsyncResponse<List<UserPointer>> apiResponse =
		new API.OnAPIAsyncResponse<List<UserPointer>>()
		{
			@Override
			public void onAPIRequestSuccess(APIRequest<List<UserPointer>> apiRequest,
				List<UserPointer> downloadedPointers)
			{
				// The response is dropped once the view is gone or the activity is finishing,
				// because the list can no longer show it.
				if (listView == null || ContextUtils.isGoneOrFinishing(getActivity())) return;

				List<UserPointer> updatedPointers = downloadedPointers;
				Bundle arguments = getArguments();
				// Without pre-selected pointers the downloaded list is shown unchanged.
				if (arguments != null && arguments.containsKey(USER_POINTERS_KEY))
				{
					updatedPointers = applySelectedUsersToFriendsList(
						downloadedPointers, arguments.<UserPointer>getParcelableArrayList(USER_POINTERS_KEY));
				}

				// The adapter is emptied first, so a repeated response replaces the rows rather
				// than appending to them.
				adapter.clear();
				adapter.addAll(updatedPointers);
				adapter.reload(updatedPointers);
				adapter.notifyDataSetChanged();

				onDataDownloadedSuccess(getPageTitle(), updatedPointers.size());
			}

			@Override
			public void onAPIRequestFailure(APIRequest<List<UserPointer>> apiRequest, APIException apiException)
			{
				Log.w(LOG_TAG, "Problem while downloading friends list!", apiException);
				ExceptionHandlerResolver.resolveApiFailure(getActivity(), apiRequest, apiException, null);
			}
		};

	/**
	 * Compares every downloaded friend with every selected pointer by id, ignoring case, and sets
	 * the flag on the downloaded objects themselves; the returned list is the same instance. With
	 * downloaded ids "A7" and "b2" and a selected id "a7", only the first friend is flagged.
	 * Selected pointers that are absent from the download are not added, and the cost grows as
	 * downloaded count times selected count.
	 */
	@SuppressWarnings("unchecked")
	private List<UserPointer> applySelectedUsersToFriendsList(
		List<UserPointer> downloadedUsers, List<UserPointer> selectedUsers)
	{
		for (UserPointer downloadFriend : downloadedUsers)
		{
			for (UserPointer selectedUser : selectedUsers)
			{
				if (downloadFriend.getPointerId().equalsIgnoreCase(selectedUser.getPointerId()))
					downloadFriend.setSelected(true);
			}
		}

		return downloadedUsers;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onNewSearch(String filterQuery)
	{
		// Filtering works on rows already in the adapter, so no request is sent per keystroke.
		adapter.getFilter().filter(filterQuery);
	}

	@Override
	public String getSearchCaption()
	{
		return getString(R.string.find_friends);
	}

	@Override
	public int getCheckboxVisibility()
	{
		return View.VISIBLE;
	}

	@Override
	public void onSave()
	{
		// Skipped when the fragment is detached or its activity is finishing, since getActivity()
		// is dereferenced below.
		if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
			final ArrayList<UserPointer> users = new ArrayList<>();
			for (AbstractUserPointer userPointerInterface : adapter.getAllItems()) {
				if (userPointerInterface.isSelected())
					users.add(new UserPointer(userPointerInterface.getPointerId(),
						userPointerInterface.getPointerName()));
			}

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The caller must read the result under this literal key.
			bundle.putParcelableArrayList("TAGGED_USERS_KEY", users);
			intent.putExtras(bundle);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}
}
