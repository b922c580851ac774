/*
 * Holds the views of one friend-request row and binds one request to them. The constructor
 * inflates the row, tints the accept and decline icons through TintDrawableHelper, attaches the
 * adapter's two click listeners, and sets a row click that opens user details. fillData puts the
 * pointer id in the tags of the name TextView and both buttons. The adapter's listeners and
 * OnUserClick read the id back from those tags, so fillData must run before a click is handled.
 */
package com.tellalio.android.argus.community.friendrequestresponse;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

/**
 * The holder class for the elements in the Friend Request Response {@link android.widget.ListView}.
 * </br>
 * The ListView manages all the invitations from other users that the current/logged in user didn't respond yet.
 *
 * @see FriendRequestResponseAdapter
 */
public class FriendRequestResponseHolder {
    View root;

    /**
     * The textview holding the name of the  user sending the invitation
     */
    TextView textView;

    /**
     * The imageview holding the profile photo of the user sending the invitation
     */
    HexImageView avatar;
    ImageButton acceptButton;
    ImageButton removeButton;
    private OnUserClick onUserClick = new OnUserClick();

    public FriendRequestResponseHolder(AppCompatActivity actionBarActivity, View.OnClickListener accept,
                                       View.OnClickListener remove, ViewGroup parent, TintDrawableHelper mTintDrawableHelper) {
        LayoutInflater layoutInflater = LayoutInflater
                .from(ApplicationContextProvider.getApplicationContext());
        // Inflates with the parent but attachToRoot false, because the ListView itself adds the
        // returned row.
        this.root = layoutInflater.inflate(R.layout.listview_friend_response_element, parent, false);
        this.textView = (TextView) this.root
                .findViewById(R.id.listview_friend_response_element_textview);
        this.avatar = (HexImageView) this.root
                .findViewById(R.id.listview_friend_response_element_avatar);
        this.acceptButton = (ImageButton) this.root.findViewById(R.id.listview_friend_response_element_accept);
        this.removeButton = (ImageButton) this.root.findViewById(R.id.listview_friend_response_element_remove);
        onUserClick.setActivity(actionBarActivity);
        this.root.setOnClickListener(onUserClick);
        // Both icons use the same color resource and differ only in their mask drawable.
        Drawable drawable = mTintDrawableHelper.getControlDrawable(null, ContextCompat.getColor(actionBarActivity, R.color.friend_request_accept_decline_button_color), null, R.drawable.icon_friend_request_accept_mask);
        acceptButton.setImageDrawable(drawable);
        Drawable drawableRevoke = mTintDrawableHelper.getControlDrawable(null, ContextCompat.getColor(actionBarActivity, R.color.friend_request_accept_decline_button_color), null, R.drawable.icon_friend_request_declain_mask);
        removeButton.setImageDrawable(drawableRevoke);
        acceptButton.setOnClickListener(accept);
        removeButton.setOnClickListener(remove);
    }

    public View getRoot() {
        return root;
    }

    public void fillData(AbstractUserPointer userPointer) {
        this.textView.setText(userPointer.getPointerName());
        // The row click reads this tag to find which user to open.
        this.textView.setTag(userPointer.getPointerId());
        // The width is read when the row is bound; a row that has not been laid out yet reports 0,
        // and that value goes into the URL.
        Uri url = API.getUserProfilePictureUrl(userPointer.getPointerId(),
                avatar.getWidth());
        PicassoHttps.buildAvatarRequest(url, avatar);
        // The adapter's accept and remove listeners read these tags as the request id.
        acceptButton.setTag(userPointer.getPointerId());
        removeButton.setTag(userPointer.getPointerId());
    }

    /**
     * The clicked view is the row root, so both lookups search inside the row that was clicked.
     */
    private class OnUserClick implements View.OnClickListener {
        AppCompatActivity actionBarActivity;

        public void setActivity(AppCompatActivity actionBarActivity) {
            this.actionBarActivity = actionBarActivity;
        }

        @Override
        public void onClick(View view) {
            View mImageViewAvatar = view
                    .findViewById(R.id.listview_friend_response_element_avatar);
            final String userId = (String) view.findViewById(R.id.listview_friend_response_element_textview).getTag();

            // Does nothing when no activity has been set; the constructor always sets one.
            if (actionBarActivity != null) {
                UserDetailsActivity.start(actionBarActivity, mImageViewAvatar, userId);
            }
        }
    }
}
