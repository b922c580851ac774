/*
 * Binds one news-feed entry to a row of an expandable list and handles that row's taps. The
 * constructor looks up the row's views once and attaches the listeners. fillData is then called
 * for each entry the row shows and fills in the message, time, counts, avatar, color and image.
 * The listeners read state that fillData stores, such as newsFeed, activity, mUserProfile and
 * mAdapter, so they act on the last entry that was bound. Tapping like or unlike updates the
 * counts and the adapter's cache right away, then sends the request and undoes the change if the
 * request fails.
 */
package com.tellalio.android.argus.newsfeed;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.NewsFeed;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.LikeRequest;
import com.tellalio.android.argus.api.request.UnlikeRequest;
import com.tellalio.android.argus.check_ins.LikesAndCommentsDetailsActivity;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.settings.SocialSettingsActivity;
import com.tellalio.android.argus.utils.SpannableTags;
import com.tellalio.android.argus.utils.datetime.DateDifference;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.ColorCircleView;
import com.tellalio.android.argus.view.HexImageView;
import com.tellalio.android.argus.view.KeepRatioImageView;

import java.util.List;

/**
 * View holder for ExpandableListView items.
 *
 */
public class ViewHolderGroupItem {

	private static final String TYPE_STATUS = "icons/types/status";
    /**
     * An image whose URL contains this text is not shown as the entry's picture (see
     * isImageVisible).
     */
    private static final String SLEEP_TIME_TAG = "charts.html";

    private TextView message;
	private CheckBox comments;
	private CheckBox likes;
	private KeepRatioImageView square;
	private KeepRatioImageView panorama;
	private HexImageView avatar;
	private TextView when;
	private NewsFeed newsFeed;
	private Activity activity;
	private UserProfile mUserProfile;
	private NewsFeedsListViewAdapter mAdapter;
	private ColorCircleView colorCircleView;

	public ViewHolderGroupItem(View view) {
		message = (TextView) view
				.findViewById(R.id.expandable_group_row_newsfeed_message);
		comments = (CheckBox) view.findViewById(R.id.comments);
		likes = (CheckBox) view.findViewById(R.id.likes);
		square = (KeepRatioImageView) view
				.findViewById(R.id.expandable_group_row_newsfeed__squareimageview);
		panorama = (KeepRatioImageView) view
				.findViewById(R.id.expandable_group_row_newsfeed__panoramaview);
		avatar = (HexImageView) view.findViewById(R.id.avatar);
		when = (TextView) view.findViewById(R.id.expandable_group_row_newsfeed_when);
		colorCircleView = (ColorCircleView) view.findViewById(R.id.color_circle_view);

		// LinkMovementMethod is needed so that clickable spans in the message, such as
		// StyledClickableSpan, receive taps.
		message.setMovementMethod(LinkMovementMethod.getInstance());
		message.setClickable(true);
		comments.setOnClickListener(commentsClickListener);
		likes.setOnClickListener(likesClickListener);
		view.setOnClickListener(openDetails);
	}

	@Nullable
	private String getTypeFromIcon(@Nullable String icon){
		String type = null;
		if (!TextUtils.isEmpty(icon)) {
			final String[] iconMatrix = icon.split("/");
			if(iconMatrix.length != 0) {
				icon = iconMatrix[iconMatrix.length - 1];
				final String[] iconArray = icon.split("-");
				if(iconArray.length != 0){
					type = iconArray[0];
				}
			}
		}
		return type;
	}

	@Nullable
	private String getSubTypeFromIcon(@Nullable String icon){
		String subType = null;
		if (!TextUtils.isEmpty(icon)) {
			final String[] iconMatrix = icon.split("/");
			if(iconMatrix.length != 0) {
				icon = iconMatrix[iconMatrix.length - 1];
				final String[] iconArray = icon.split("-");
				if(iconArray.length > 1){
					subType = iconArray[1];
				}
			}
		}
		return subType;
	}
	
	public void fillData(NewsFeed newsFeed, int groupPosition, UserProfile userProfile, Activity actionBarActivity, NewsFeedsListViewAdapter adapter) {
		mUserProfile = userProfile;
		mAdapter = adapter;
		// The type and subtype parsed from the icon path look up the activity definition; its
		// color, if one is found, replaces the color from getColorFromType.
		ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(getTypeFromIcon(newsFeed.getIcon()), getSubTypeFromIcon(newsFeed.getIcon()));
		int activityColor = getColorFromType(newsFeed.getIcon());
		if(activityDefinition != null) {
			activityColor = activityDefinition.getIconColor();
		}
		colorCircleView.setColor(activityColor);
		activity = actionBarActivity;
		handleImage(newsFeed);
		// Both checkboxes are reset first. Calling setChecked from code does not fire their
		// OnClickListeners.
		likes.setChecked(false);
		comments.setChecked(false);

		message.setText(SpannableTags.build(newsFeed.getMessage(), newsFeed.getTags(), false));

		// when
		String whenValue = DateDifference.getInstance()
				.getLocalizedDifferenceFromNow(newsFeed.getTimestamp());
		when.setText(whenValue);

		// comments and likes
		comments.setText(String.valueOf(newsFeed.getCommentsHeader().getCount())
				+ " Comments");
		// The comments tag holds the group position, while the likes tag holds the NewsFeed
		// itself, which likesClickListener reads back.
		comments.setTag(Integer.valueOf(groupPosition));
		likes.setText(String.valueOf(newsFeed.getLikesHeader().getCount() + " Likes"));
		likes.setChecked(newsFeed.getLikesHeader().isUserLiked());
		likes.setTag(newsFeed);

		Uri avatarLink = API.getUserProfilePictureUrl(newsFeed.getFromId(), avatar.getWidth());
		PicassoHttps.buildAvatarRequest(avatarLink, avatar);
		avatar.setOnClickListener(goToUserDetailsActivity);
		// The poster's id is stored on the avatar's tag for goToUserDetailsActivity.
		avatar.setTag(newsFeed.getFromId());

		panorama.setOnClickListener(openDetails);
		square.setOnClickListener(openDetails);
		// The entry is stored last, and the click listeners read this field.
		this.newsFeed = newsFeed;
	}


	/**
	 * Fallback color. The whole last path segment is matched, ignoring case, against each
	 * definition's icon, and the first match's color is used. If nothing matches, the result is
	 * black.
	 */
	private int getColorFromType(String fullPath){
		int color = Color.BLACK;
		if (fullPath != null) {
			String[] array = fullPath.split("/");
			if (array.length != 0) {
				String lastWord = array[array.length - 1];
				List<ActivityDefinition> activities = ActivityDefinitionsProvider.getInstance().getActivities();
				for (ActivityDefinition item : activities) {
					if (lastWord.equalsIgnoreCase(item.getIcon())) {
						color = item.getIconColor();
						break;
					}
				}
			}
		}
		return color;
	}

    /**
     * Only the first image is shown. The status icon path uses the square view and every other
     * path uses the panorama view. Both views are hidden when there is no image to show.
     */
    private void handleImage(NewsFeed newsFeed) {
        if (isImageVisible(newsFeed)) {
            if (TYPE_STATUS.equalsIgnoreCase(newsFeed.getIcon())) {
                square.setVisibility(View.VISIBLE);
                panorama.setVisibility(View.GONE);
                PicassoHttps.loadMeassuredImage(newsFeed.getImages().get(0), square);
            } else {
                square.setVisibility(View.GONE);
                panorama.setVisibility(View.VISIBLE);
                PicassoHttps.loadMeassuredImage(newsFeed.getImages().get(0), panorama);
            }
        } else {
            square.setVisibility(View.GONE);
            panorama.setVisibility(View.GONE);
        }
    }

    /**
     * An image is shown only when the list exists, is not empty, and its first URL does not
     * contain SLEEP_TIME_TAG.
     */
    private boolean isImageVisible(NewsFeed newsFeed) {
        return newsFeed.getImages() != null &&
                !newsFeed.getImages().isEmpty() &&
                !newsFeed.getImages().get(0).contains(SLEEP_TIME_TAG);
    }

    private View.OnClickListener commentsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			CheckBox checkBox = (CheckBox) v;
			// A tap has already toggled the checkbox, so it is unchecked again; the box here acts
			// only as a button.
			checkBox.setChecked(false);
			String type = getTypeFromIcon(newsFeed.getIcon());
			String subType = getSubTypeFromIcon(newsFeed.getIcon());
			LikesAndCommentsDetailsActivity.startFromEndPoint(EndPointType.NEWS_FEED, newsFeed.getId(), type, subType, newsFeed.getFromId());
		}
	};

	/**
	 * Shared by the whole row and both image views. It does nothing for entries whose id starts
	 * with "defaultnewsfeeditem" or when the entry, activity or URL is missing.
	 */
	View.OnClickListener openDetails = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(newsFeed == null || (!TextUtils.isEmpty(newsFeed.getId()) && newsFeed.getId().startsWith("defaultnewsfeeditem"))) {
				return;
			}
			Uri url = newsFeed.getUrl();
			if (activity != null && url != null) {
				ParseDeepLinkActivity.launchDeepLinkActivity(activity, url);
			}
		}
	};

	private View.OnClickListener likesClickListener = new View.OnClickListener() {
		// CheckBox toggles itself before onClick runs, so isChecked() already shows the state the
		// user asked for.
		public void onClick(final View v) {
			final CheckBox checkBox = (CheckBox) v;
			if(SocialSettingsActivity.shouldShowSocialSetupActivity(mUserProfile)) {
				// Undoes the toggle while the user is sent to social settings, so the like state
				// stays unchanged.
				checkBox.toggle();
				SocialSettingsActivity.start(v.getContext());
			} else {
				final NewsFeed currentNewsFeed = (NewsFeed) v.getTag();
				if (checkBox.isChecked()) {
					// Optimistic like. The count rises by 1 and the adapter refreshes before the
					// request is sent. On failure the four steps are reversed, for example from 5
					// to 6 and back to 5.
					currentNewsFeed.getLikesHeader().setUserLiked(true);
					currentNewsFeed.getLikesHeader().increase();
					mAdapter.addLikeToCache();
					mAdapter.notifyDataSetChanged();
					API.getInstance().asyncCallRequest(new LikeRequest(EndPointType.NEWS_FEED, currentNewsFeed.getId()), new API.OnAPIAsyncResponse<Like>() {
						@Override
						public void onAPIRequestSuccess(APIRequest<Like> APIrequest, Like response) {
						}
						@Override
						public void onAPIRequestFailure(APIRequest<Like> APIrequest, APIException exception) {
							currentNewsFeed.getLikesHeader().decrease();
							currentNewsFeed.getLikesHeader().setUserLiked(false);
							mAdapter.removeLikeFromCache();
							mAdapter.notifyDataSetChanged();

						}
					});

				} else {
					// Optimistic unlike, the mirror of the like branch. The count drops by 1 at
					// once and is restored if the request fails.
					currentNewsFeed.getLikesHeader().decrease();
					currentNewsFeed.getLikesHeader().setUserLiked(false);
					mAdapter.removeLikeFromCache();
					mAdapter.notifyDataSetChanged();
					API.getInstance().asyncCallRequest(new UnlikeRequest(EndPointType.NEWS_FEED,
									currentNewsFeed.getId()), new API.OnAPIAsyncResponse<Boolean>() {
						@Override
						public void onAPIRequestSuccess(APIRequest<Boolean> APIrequest, Boolean response) {

						}

						@Override
						public void onAPIRequestFailure(
								APIRequest<Boolean> APIrequest, APIException apiException) {
							currentNewsFeed.getLikesHeader().setUserLiked(true);
							currentNewsFeed.getLikesHeader().increase();
							mAdapter.addLikeToCache();
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	};
	
	private View.OnClickListener goToUserDetailsActivity = new View.OnClickListener() {
		public void onClick(final View v) {
			// Reads the poster's id that fillData stored on the avatar's tag.
			String userId = (String)v.getTag();
			UserDetailsActivity.start(activity, v, userId);
		}
	};
}
