/*
 * Builds and fills one comment row. inflate must run before fill, since fill writes into the views
 * inflate looks up and uses the activity it keeps; getView then hands the row to its list. fill
 * shows the author, the tagged text and the comment's age, and loads the author's avatar. On the
 * signed-in user's own comments it also wires a delete button that sends a DeleteCommentRequest,
 * whose endpoint getEndPointType picks from the item id, and passes the outcome straight to the
 * caller's callback.
 */
package com.tellalio.android.argus.newsfeed;

import android.app.Activity;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.DeleteCommentRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.utils.SpannableTags;
import com.tellalio.android.argus.utils.datetime.DateDifference;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

/**
 * One comment row: author's avatar and name, the comment with its tag links, its age, and a delete
 * button on the signed-in user's own comments.
 */
public class CommentViewHolder {
    /**
     * Leading text of news feed item ids that wrap a check-in; getEndPointType also requires three
     * underscore-separated parts.
     */
    private static final String NEWS_FEED_CHECK_IN_ID_PREFIX = "checkin";

    private Activity activity;
    private View view;
    private HexImageView avatar;
    private TextView name;
    private TextView comment;
    private TextView when;
    private View delete;

    public void inflate(Activity activity) {
        this.activity = activity;
        // Inflated without a parent, so the caller adds the row to its list itself through
        // getView.
        view = LayoutInflater.from(activity).inflate(R.layout.listview_comment, null, false);
        avatar = (HexImageView) view.findViewById(R.id.listview_comment_avatar);
        name = (TextView) view.findViewById(R.id.listview_comment_name);
        comment = (TextView) view.findViewById(R.id.listview_comment_text);
        when = (TextView) view.findViewById(R.id.listview_comment_when);
        delete = view.findViewById(R.id.listview_comment_delete);
        // Makes the tag links that SpannableTags puts into the text respond to taps.
        comment.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * @param itemId Id of the news feed item or check-in the comment belongs to.
     * @param onDelete Told the outcome once the user has deleted the comment.
     */
    public void fill(final Comment item, final String itemId, final API.OnAPIAsyncResponse<Boolean> onDelete) {
        // A comment without an author leaves fromId null, which skips the avatar below and keeps
        // the delete button hidden.
        final String fromId = item.getFrom() != null ? item.getFrom().getId() : null;
        name.setText(item.getFrom() != null ? item.getFrom().getName() : null);
        comment.setText(SpannableTags.build(item.getComment(), item.getTags(), false));
        when.setText(DateDifference.getInstance().getLocalizedDifferenceFromNow(item.getTimestamp()));

        if (fromId != null) {
            final Uri avatarLink = API.getUserProfilePictureUrl(fromId, avatar.getWidth());
            PicassoHttps.buildAvatarRequest(avatarLink, avatar);
            avatar.setOnClickListener(v -> UserDetailsActivity.start(activity, v, fromId));
        }

        final Session session = SessionController.getDefaultSession();
        // The ids are compared ignoring case; with no session or no author, the comment is never
        // treated as the user's own.
        final boolean own = session != null && fromId != null && fromId.equalsIgnoreCase(session.getUserId());
        // A comment without its own id cannot be named in a delete request, so the button stays
        // hidden for it as well.
        delete.setVisibility(own && item.getId() != null ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(v -> {
            // Disabled on the first tap so that repeated taps do not send a second delete request
            // while the first is under way.
            v.setEnabled(false);
            API.getInstance().asyncCallRequest(
                    new DeleteCommentRequest(getEndPointType(itemId), itemId, item.getId()), onDelete);
        });
    }

    /**
     * News feed items about a check-in have ids "checkin_&lt;checkInId&gt;_&lt;userId&gt;"; any other item
     * id is a check-in's own id.
     */
    private static EndPointType getEndPointType(String itemId) {
        // For example "checkin_42_7" splits into three parts and goes to NEWS_FEED, while
        // "checkin42", "42" or null go to CHECK_IN.
        return itemId != null && itemId.startsWith(NEWS_FEED_CHECK_IN_ID_PREFIX) && itemId.split("[_]").length == 3
                ? EndPointType.NEWS_FEED : EndPointType.CHECK_IN;
    }

    public View getView() {
        return view;
    }
}
