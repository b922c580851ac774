/*
 * Backs the list of unanswered friend requests and updates it optimistically. objects is the same
 * list the ArrayAdapter displays, while allItems is a copy of every request taken at construction.
 * Pressing accept or remove hides the row at once and sends a FriendRequestDecisionRequest with
 * "accepted" or "ignored". If that request fails, the shown list is rebuilt from allItems so the
 * row comes back, sorted by name. Rows come from FriendRequestResponseHolder, which receives both
 * click listeners and tags each button with the request's pointer id.
 */
package com.tellalio.android.argus.community.friendrequestresponse;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendRequestDecisionRequest;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter class for the friend request response {@link android.widget.ListView}.
 */
public class FriendRequestResponseAdapter extends ArrayAdapter<AbstractUserPointer> {
    private List<AbstractUserPointer> objects;
    private List<AbstractUserPointer> allItems;
    private TintDrawableHelper mTintDrawableHelper;

    public FriendRequestResponseAdapter(Activity context,
                                        List<AbstractUserPointer> objects,
                                        TintDrawableHelper tintDrawableHelper) {
        // The superclass gets the same list reference as objects, so changes made through objects
        // are what the ListView shows after notifyDataSetChanged.
        super(context, R.layout.listview_friend_response_element, objects);
        this.objects = objects;
        // A separate copy, so rows removed from objects can still be found when a failed decision
        // has to be undone.
        this.allItems = new ArrayList<>(objects);
        this.mTintDrawableHelper = tintDrawableHelper;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder stored in the tag is reused, so getView only rebinds data and never looks up
        // views again.
        View view = getConvertView(convertView, parent);
        FriendRequestResponseHolder userPointerHolder = (FriendRequestResponseHolder) view
                .getTag();
        userPointerHolder.fillData(getItem(position));
        return view;
    }

    /**
     * setTag and get RowView.
     */
    private View getConvertView(View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            // The adapter's context must be an AppCompatActivity; any other Activity makes this
            // cast throw.
            FriendRequestResponseHolder response = new FriendRequestResponseHolder
                    ((AppCompatActivity) getContext(), accept, remove, viewGroup, mTintDrawableHelper);
            convertView = response.getRoot();
            convertView.setTag(response);
        }
        return convertView;
    }

    /**
     * Removes the item with the given id from the shown list; allItems still keeps it.
     */
    private void hideElementById(String UserPointerId) {
        // Removes through the iterator, which changes the list shared with the adapter. The id
        // match ignores case, and break stops after the first match.
        for (Iterator<? extends AbstractUserPointer> userPointerInterfaceIterator = objects.iterator();
             userPointerInterfaceIterator.hasNext(); ) {
            AbstractUserPointer abstractUserPointer = userPointerInterfaceIterator.next();
            if (abstractUserPointer.getPointerId().equalsIgnoreCase(UserPointerId)) {
                // Clearing the visible flag keeps this item out of later rebuilds in
                // showElementById.
                abstractUserPointer.setVisible(false);
                userPointerInterfaceIterator.remove();
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the shown list from allItems, making the item with the given id visible again.
     */
    private void showElementById(String UserPointerId) {
        // Example: allItems [A, B, C]; accepting B succeeds, so B stays hidden; ignoring C fails,
        // so the rebuilt list is [A, C].
        objects.clear();
        for (Iterator<? extends AbstractUserPointer> userPointerInterfaceIterator = allItems.iterator();
             userPointerInterfaceIterator.hasNext(); ) {
            AbstractUserPointer abstractUserPointer = userPointerInterfaceIterator.next();
            if (abstractUserPointer.getPointerId().equalsIgnoreCase(UserPointerId)) {
                abstractUserPointer.setVisible(true);
            }
            if (abstractUserPointer.isVisible()) {
                objects.add(abstractUserPointer);
            }
        }
        // Sorts by name ignoring case, so rows that come back are placed by name, not by their
        // original position.
        Collections.sort(objects, (lhs, rhs) -> TextUtils.stringCompareIgnoreCase(lhs.getPointerName(), rhs.getPointerName()));
        notifyDataSetChanged();
    }

    View.OnClickListener remove = view -> {
        // fillData in the holder put the pointer id in this tag.
        final String id = (String) view.getTag();
        hideElementById(id);
        // The success callback does nothing, so the row stays removed; only a failure brings it
        // back.
        API.getInstance()
                .asyncCallRequest(new FriendRequestDecisionRequest(id, "ignored"),
                        new API.OnAPIAsyncResponse<Boolean>() {
                            @Override
                            public void onAPIRequestSuccess(
                                    APIRequest<Boolean> request, Boolean response) {
                            }

                            @Override
                            public void onAPIRequestFailure(
                                    APIRequest<Boolean> request, APIException exception) {
                                showElementById(id);
                            }
                        });
    };

    /**
     * Follows the same hide, send and restore-on-failure path as remove, but sends "accepted".
     */
    View.OnClickListener accept = view -> {
        final String id = (String) view.getTag();
        hideElementById(id);
        API.getInstance()
                .asyncCallRequest(
                        new FriendRequestDecisionRequest(id, "accepted"),
                        new API.OnAPIAsyncResponse<Boolean>() {
                            @Override
                            public void onAPIRequestSuccess(
                                    APIRequest<Boolean> request, Boolean response) {

                            }

                            @Override
                            public void onAPIRequestFailure(
                                    APIRequest<Boolean> request, APIException exception) {
                                showElementById(id);
                            }
                        });
    };

}
