/*
 * Builds and fills one list row showing a user's hexagon avatar and name, and opens that user's
 * details screen when the row is tapped. The constructor inflates the row and attaches the click
 * listener once. fillData then rebinds the same views for each item and stores the user id as the
 * text view's tag, which the click listener reads back on a tap.
 */
package com.tellalio.android.argus.community.oneline;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

public class UserPointerOneLineHolder {

    View root;
    HexImageView imageView;
    TextView textView;
    private OnUserClick onUserClick = new OnUserClick();

    public UserPointerOneLineHolder(Activity actionBarActivity, ViewGroup parent) {
        // Inflates with the parent but with attachToRoot false, so the list, not this call, adds
        // the row to its parent.
        root = LayoutInflater.from(ApplicationContextProvider.getApplicationContext()).inflate(R.layout.listview_avatar_one_line, parent, false);
        textView = (TextView) root.findViewById(R.id.listview_avatar_one_line_element_textview);
        imageView = (HexImageView) root.findViewById(R.id.listview_avatar_one_line_element_avatar);
        onUserClick.setActivity(actionBarActivity);
        root.setOnClickListener(onUserClick);
    }

    public View getRoot() {
        return root;
    }

    public void fillData(AbstractUserPointer userPointer) {
        // The color is set on every bind because a recycled row would otherwise keep whatever an
        // earlier bind left.
        textView.setTextColor(Color.BLACK);
        textView.setText(userPointer.getPointerName());
        // This tag is the only place the click handler learns which user the row currently shows.
        textView.setTag(userPointer.getPointerId());
        Uri url = API.getUserProfilePictureUrl(userPointer.getPointerId(), imageView.getWidth());
        PicassoHttps.buildAvatarRequest(url, imageView);
    }

    private static class OnUserClick implements View.OnClickListener {

        Activity actionBarActivity;

        public void setActivity(Activity actionBarActivity) {
            this.actionBarActivity = actionBarActivity;
        }

        @Override
        public void onClick(View view) {
            View image = view.findViewById(R.id.listview_avatar_one_line_element_avatar);
            String id = (String) view.findViewById(R.id.listview_avatar_one_line_element_textview).getTag();
            if (actionBarActivity != null) {
                UserDetailsActivity.start(actionBarActivity, image, id);
            }
        }
    }
}
