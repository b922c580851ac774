package com.tellalio.android.argus.newsfeed;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.community.LikesActivity;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;
import com.tellalio.android.argus.view.ImageContainer;

import java.util.ArrayList;

/**
 * Header of the comments list: the likers' avatars in one row (the last slot "+N" when they do not
 * fit); tapping an avatar opens that user, the count opens the full likes list.
 */
public class LikeViewHolder {
    private FragmentActivity activity;
    private View view;
    private TextView count;
    private ImageContainer avatars;

    /**
     * Call this before fill or getView.
     */
    public void inflate(FragmentActivity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.listview_likes_header, null, false);
        count = (TextView) view.findViewById(R.id.listview_likes_header_count);
        avatars = (ImageContainer) view.findViewById(R.id.listview_likes_header_avatars);
    }

    /**
     * @param width Width in pixels the avatars row may take.
     * @param endPointType Name of the item's EndPointType (NEWS_FEED or CHECK_IN).
     */
    public void fill(ArrayList<Like> likes, int width, final String itemId, final String endPointType) {
        // likes must not be null. An empty list gives the plural for 0 and no avatars.
        count.setText(activity.getResources().getQuantityString(R.plurals.likes_count, likes.size(), likes.size()));
        count.setOnClickListener(v -> LikesActivity.start(itemId, endPointType));

        // Clears the avatars of an earlier fill, so reusing the holder does not stack them.
        avatars.removeAllViews();
        avatars.setData(itemId, endPointType);
        avatars.setAllElements(likes.size(), width);
        // Each slot gets an equal share by integer division, so leftover pixels are dropped.
        final int size = width / ImageContainer.ELEMENTS;
        for (Like like : likes) {
            // At most ELEMENTS avatars are added. The other likes only count toward the total
            // given to setAllElements.
            if (avatars.getChildCount() >= ImageContainer.ELEMENTS) {
                break;
            }
            final String userId = like.getPointerId();
            final HexImageView avatar = new HexImageView(activity);
            avatar.setTag(userId);
            avatar.setOnClickListener(v -> UserDetailsActivity.start(activity, v, userId));
            avatars.addView(avatar);
            // A like without a pointer id still takes a slot, but no picture is requested for it.
            if (userId != null) {
                final Uri avatarLink = API.getUserProfilePictureUrl(userId, size);
                PicassoHttps.buildAvatarRequest(avatarLink, avatar);
            }
        }
    }

    public View getView() {
        return view;
    }
}
