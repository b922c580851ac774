/*
 * Robolectric tests drive the likes-and-comments screen and another user's profile screen against
 * a stub server started in setUp, then read the outcome straight from the server through API
 * requests. Each test signs up its sessions and posts check-ins directly through the API. It opens
 * a screen through the screen's own static start method and takes the Intent that Robolectric
 * recorded as started. It then builds the activity from that Intent. The two view-tree helpers
 * turn the activity's window into a flat list, so that a view or a piece of shown text can be
 * found without knowing the layout.
 */
package com.tellalio.android.argus.check_ins;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.syncService;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.CommentsAndLikesRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.FollowingRequest;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;


import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Likes and a comment on a check-in reach the server from the likes and comments screen.
 * Another user's profile shows that user's timeline from the server, and following the user
 * is kept on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Its shadow gives back the Intent that the screen's start method fired, which is then used to
     * build that activity.
     */
    private Application app;
    private StubServer server;
    private CheckInsSyncService sync;

    /**
     * The server starts before the sync service, and tearDown stops them in the reverse order.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        sync = syncService();
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    /**
     * Walks the tree depth-first, adding each parent before its children and the root itself
     * first. It only appends, so the caller must pass an empty list.
     */
    private static void views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * isShown() also requires every ancestor to be visible, so text in a hidden branch does not
     * count. An EditText is a TextView, so text still typed into an input box matches as well.
     */
    private static boolean shows(Activity activity, String text) {
        List<View> all = new ArrayList<>();
        views(activity.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof TextView && v.isShown() && String.valueOf(((TextView) v).getText()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts straight to the server and bypasses the sync service. The returned check-in carries
     * the server id that the comments-and-likes requests need.
     */
    private static ICheckIn post(Session session, String note) throws Exception {
        CheckIn status = new CheckIn("status");
        status.setNote(note);
        status.setPrivacy(1);
        return API.getInstance().callRequest(new NewCheckInRequest(session, status));
    }

    @Test
    public void likeAndCommentReachTheServer() throws Exception {
        Session me = signUp("liker@example.com");
        final ICheckIn checkIn = post(me, "First 10k!");

        // The start method does not return the Intent, so the test takes the next started activity
        // from the application shadow; setup() then takes the activity through create, start and
        // resume.
        LikesAndCommentsDetailsActivity.startFromCheckInDetails(checkIn);
        Intent open = shadowOf(app).getNextStartedActivity();
        final Activity activity = Robolectric.buildActivity(LikesAndCommentsDetailsActivity.class, open).setup().get();

        View likes = activity.findViewById(R.id.fragment_check_in_details_likes);
        // The click would have no effect while the control is disabled, so the test waits until it
        // can be clicked.
        waitFor(likes::isEnabled);
        likes.performClick();
        // In the Pair from CommentsAndLikesRequest, first holds the likes and second holds the
        // comments, as the two checks read them.
        waitFor(() -> {
            Pair<List<Like>, List<Comment>> state = API.getInstance().callRequest(new CommentsAndLikesRequest(me, EndPointType.CHECK_IN, checkIn.getId()));
            return state.first.size() == 1;
        });

        // The input box and its send control sit inside this group. Any clickable view that is not
        // the EditText is taken as the send control, and if there are several, the last one in
        // tree order wins.
        ViewGroup write = (ViewGroup) activity.findViewById(R.id.fragment_like_and_comments_details_edittext);
        List<View> all = new ArrayList<>();
        views(write, all);
        EditText text = null;
        View post = null;
        for (View v : all) {
            if (v instanceof EditText) {
                text = (EditText) v;
            } else if (v.hasOnClickListeners()) {
                post = v;
            }
        }
        assertNotNull(text);
        assertNotNull(post);
        text.setText("Well done");
        post.performClick();
        waitFor(() -> {
            Pair<List<Like>, List<Comment>> state = API.getInstance().callRequest(new CommentsAndLikesRequest(me, EndPointType.CHECK_IN, checkIn.getId()));
            return state.second.size() == 1 && "Well done".equals(state.second.get(0).getComment());
        });
        // The server already has the comment, so this waits for the screen to render it as well.
        waitFor(() -> shows(activity, "Well done"));

        final ViewGroup hints = (ViewGroup) activity.findViewById(R.id.fragment_newsfeed_hint);
        // The partial name "lik" brings up user suggestions, and the first one is the signed-up
        // user "liker". Choosing it completes the text with a trailing space.
        text.setText("Thanks lik");
        waitFor(() -> hints.isShown() && hints.getChildCount() > 0);
        hints.getChildAt(0).performClick();
        assertEquals("Thanks liker ", text.getText().toString());
        post.performClick();
        // The comment count is polled from the server after each post (2, then 3), so the comments
        // are checked only once both posts have been stored in order.
        waitFor(() -> API.getInstance().callRequest(new CommentsAndLikesRequest(me, EndPointType.CHECK_IN, checkIn.getId())).second.size() == 2);
        text.setText("See you Sunday");
        post.performClick();
        waitFor(() -> API.getInstance().callRequest(new CommentsAndLikesRequest(me, EndPointType.CHECK_IN, checkIn.getId())).second.size() == 3);
        List<Comment> posted = API.getInstance().callRequest(new CommentsAndLikesRequest(me, EndPointType.CHECK_IN, checkIn.getId())).second;
        // The trailing space from the completion is gone, and the mention travels as a single tag
        // whose URL is "/user/" followed by the poster's own user id.
        assertEquals("Thanks liker", posted.get(1).getComment());
        assertEquals(1, posted.get(1).getTags().size());
        assertEquals("/user/" + me.getUserId(), posted.get(1).getTags().get(0).getUrl());
        assertEquals("See you Sunday", posted.get(2).getComment());
        // A comment with no chosen suggestion carries no tags.
        assertTrue(posted.get(2).getTags().isEmpty());
    }

    @Test
    public void anotherUsersTimelineAndFollowing() throws Exception {
        // The other user's post is made before the viewer signs up, so the check-in already exists
        // on the server when the profile opens.
        Session other = signUp("runner@example.com");
        post(other, "Sunday long run");
        Session me = signUp("fan@example.com");

        UserDetailsActivity.start(other.getUserId());
        Intent open = shadowOf(app).getNextStartedActivity();
        final Activity activity = Robolectric.buildActivity(UserDetailsActivity.class, open).setup().get();
        // the tiles start below the profile header: scroll down to them
        final View timeline = activity.findViewById(R.id.collection_view);
        // The scroll is repeated inside the condition, so that tiles loaded after an earlier check
        // are brought into view too.
        waitFor(() -> {
            timeline.scrollTo(0, 400);
            return shows(activity, "Sunday long run");
        });

        final View follow = activity.findViewById(R.id.activity_user_details_right_button);
        // Clicking before the button is enabled would be ignored, so the test waits until it is
        // enabled.
        waitFor(follow::isEnabled);
        follow.performClick();
        // FollowingRequest lists the users that the viewer follows, and the test matches them by
        // id against the profile's user.
        waitFor(() -> {
            for (UserPointer followed : API.getInstance().callRequest(new FollowingRequest(me.getUserId()))) {
                if (other.getUserId().equals(followed.getId())) {
                    return true;
                }
            }
            return false;
        });
    }
}
