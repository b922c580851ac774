/*
 * Builds and fills a two-line list row: avatar, user name, a shared description line and an
 * optional checkbox that writes the user's selected flag. The constructor inflates the row once
 * and wires the checkbox and row click listeners, and fillData rebinds them for each item. The
 * checkbox tag carries the bound pointer and the top text view's tag carries the user id, which
 * the listeners read back instead of holding their own reference.
 */
package com.tellalio.android.argus.community.twoline;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

public class UserPointerTwoLineHolder {

    View root;
    HexImageView imageView;
    TextView textViewTop;
    TextView textViewBottom;
    CheckBox mCheckBox;
    private OnUserClick onUserClick = new OnUserClick();

    /**
     * Writes the new check state straight into the pointer stored as the checkbox tag; that tag
     * must be a UserPointer, since it is cast.
     */
    private final CompoundButton.OnCheckedChangeListener checkboxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            UserPointer userPointer = (UserPointer) buttonView.getTag();
            userPointer.setSelected(isChecked);
        }
    };

    public UserPointerTwoLineHolder(Activity activity, ViewGroup parent, int checkboxVisibility) {
        root = LayoutInflater.from(ApplicationContextProvider.getApplicationContext()).inflate(R.layout.listview_avatar_two_line, parent, false);
        textViewTop = (TextView) root.findViewById(R.id.listview_avatar_two_line_element_textview_top);
        textViewBottom = (TextView) root.findViewById(R.id.listview_avatar_two_line_element_textview_bottom);
        mCheckBox = (CheckBox) root.findViewById(R.id.toggleButton);
        // Visibility is fixed for the row's lifetime because fillData never changes it, so every
        // row built with the same value shows or hides the checkbox alike.
        mCheckBox.setVisibility(checkboxVisibility);
        mCheckBox.setOnCheckedChangeListener(checkboxOnCheckedChangeListener);
        imageView = (HexImageView) root.findViewById(R.id.listview_avatar_two_line_element_avatar);
        onUserClick.setActivity(activity);
        root.setOnClickListener(onUserClick);
    }

    public View getRoot() {
        return root;
    }

    public void fillData(AbstractUserPointer userPointer, ColorStateList titleColor, CharSequence description, ColorStateList descriptionColor) {
        // The tag is set before setChecked because setChecked calls the listener when the state
        // flips. With the new tag already in place, the listener writes the pointer's own value
        // back to it rather than onto the previously bound pointer.
        mCheckBox.setTag(userPointer);
        mCheckBox.setChecked(userPointer.isSelected());
        textViewTop.setText(userPointer.getPointerName());
        // Null colors fall back to black for the name and dark gray for the description, so a
        // recycled row never keeps an earlier color.
        if (titleColor != null) {
            textViewTop.setTextColor(titleColor);
        } else {
            textViewTop.setTextColor(Color.BLACK);
        }
        textViewBottom.setText(description);
        if (descriptionColor != null) {
            textViewBottom.setTextColor(descriptionColor);
        } else {
            textViewBottom.setTextColor(Color.DKGRAY);
        }
        textViewTop.setTag(userPointer.getPointerId());
        Uri url = API.getUserProfilePictureUrl(userPointer.getPointerId(), imageView.getWidth());
        PicassoHttps.buildAvatarRequest(url, imageView);
    }

    private class OnUserClick implements View.OnClickListener {

        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            View image = view.findViewById(R.id.listview_avatar_two_line_element_avatar);
            String id = (String) view.findViewById(R.id.listview_avatar_two_line_element_textview_top).getTag();
            if (activity != null) {
                UserDetailsActivity.start(activity, image, id);
            }
        }
    }

}
