/*
 * Inflates the comment-writing bar and wires it to the caller's listeners: text changes go to the
 * given TextWatcher and taps on post go to onPost. inflate must run before the getters, which
 * return the views it looked up. getView also tags the row with the item id, so a caller can tell
 * which item the bar belongs to.
 */
package com.tellalio.android.argus.newsfeed;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

/**
 * The "write a comment" bar: the user's avatar, the comment field and the post button.
 */
public class EditTextViewHolder {
    private View view;
    private EditText editText;
    private TextView postButton;

    public void inflate(LayoutInflater inflater, TextWatcher textWatcher, View.OnClickListener onPost,
                        Typeface typeface, UserProfile userProfile) {
        view = inflater.inflate(R.layout.listview_write_comment, null, false);
        editText = (EditText) view.findViewById(R.id.listview_write_comment_edit_text);
        postButton = (TextView) view.findViewById(R.id.listview_write_comment_post);
        final HexImageView avatar = (HexImageView) view.findViewById(R.id.listview_write_comment_avatar);

        // Null listener and typeface arguments are skipped, and the layout's defaults stay in
        // place.
        if (textWatcher != null) {
            editText.addTextChangedListener(textWatcher);
        }
        postButton.setOnClickListener(onPost);
        if (typeface != null) {
            postButton.setTypeface(typeface);
            editText.setTypeface(typeface);
        }
        // Without a known user id, no avatar request is made and the avatar keeps whatever the
        // layout shows.
        if (userProfile != null && userProfile.getId() != null) {
            final Uri avatarLink = API.getUserProfilePictureUrl(userProfile.getId(), avatar.getWidth());
            PicassoHttps.buildAvatarRequest(avatarLink, avatar);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public View getPostButton() {
        return postButton;
    }

    /**
     * @param itemId Id of the item commented on, kept as the view's tag.
     */
    public View getView(String itemId) {
        // The tag is set on every call, so a bar moved to another item reports the new id.
        view.setTag(itemId);
        return view;
    }
}
