/*
 * Checks the hashtag feed as a second user sees it, against a stub server started before and
 * stopped after each test. One user posts a check-in whose note carries the hashtag, with privacy
 * value 1; a second user then signs up. The deep link with tag "trail" only records a started
 * intent, and the test builds the hashtag screen from it. Feed rows are rendered through the
 * adapter until the post appears, the hashtag hint list is checked, and a click on the row's like
 * control is confirmed by asking the server for the check-in's likes.
 */
package com.tellalio.android.argus.newsfeed;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.community.HashTagSearcherActivity;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/**
 * The discover feed, opened from a hashtag link, shows other users' public check-ins with
 * that hashtag; a like given there reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverFeedTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void hashtagFeedShowsPublicPostsAndTakesLikes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session bob = signUp("bob@example.org");
        CheckIn status = new CheckIn("status");
        status.setNote("Morning #trail run");
        status.setPrivacy(1);
        // The check-in returned by the server supplies the id used later to query its likes.
        ICheckIn posted = API.getInstance().callRequest(new NewCheckInRequest(bob, status));
        // The second sign-up comes after the post, so the feed is viewed by a user other than its
        // author, and this session is the one passed to the likes query.
        Session alice = signUp("alice@example.org");

        ParseDeepLinkActivity.launchDeepLinkActivity(app, Uri.parse("com.tellalio.android.argus://discover?tag=trail"));
        // The deep-link call only starts an intent, which Robolectric records instead of creating
        // the activity, so the test takes it from the shadow application and builds the screen
        // itself.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(HashTagSearcherActivity.class.getName(), open.getComponent().getClassName());
        HashTagSearcherActivity activity = Robolectric.buildActivity(HashTagSearcherActivity.class, open).setup().get();

        ListView feed = (ListView) activity.findViewById(R.id.fragment_newsfeed_expandable_list_view);
        // A one-element array lets the lambda below store the matching row, since captured locals
        // must be effectively final.
        View[] row = new View[1];
        waitFor(() -> {
            ListAdapter adapter = feed.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each row is inflated fresh through getView with no recycled view, so the check
                // does not depend on the list having been laid out.
                View view = adapter.getView(i, null, feed);
                TextView message = (TextView) view.findViewById(R.id.expandable_group_row_newsfeed_message);
                if (message != null && message.getText().toString().contains("Morning #trail run")) {
                    row[0] = view;
                }
            }
            // The whole adapter is scanned again on every check; the wait ends once any row's
            // message contains the note.
            return row[0] != null;
        });

        // the hashtag suggestion reads with one "#" (the app adds it to the names the server sends)
        ListView hints = (ListView) activity.findViewById(R.id.hash_tag_searcher_listview);
        waitFor(() -> hints.getAdapter().getCount() == 1);
        assertEquals("#trail", ((UserPointer) hints.getAdapter().getItem(0)).getName());

        // The click goes to the row inflated inside the wait above, not to a row attached to the
        // list.
        row[0].findViewById(R.id.likes).performClick();
        waitFor(() -> {
            Pair<List<Like>, List<Comment>> state = API.getInstance().callRequest(
                    new CommentsAndLikesRequest(alice, EndPointType.CHECK_IN, posted.getId()));
            // The server is asked again on each check; exactly one like on the posted check-in
            // ends the wait.
            return state.first.size() == 1;
        });
        assertNotNull(posted.getId());
    }
}
