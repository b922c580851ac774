/*
 * Checks the notifications drawer against a stub server that is restarted for each test. Each test
 * signs up a second user who likes the first user's check-in or sends them a friend request, then
 * signs the first user in again. It attaches the drawer fragment, marks it visible, and waits
 * until its list holds exactly one notification. Clicking that row must start the activity for the
 * notification's kind.
 */
package com.tellalio.android.argus.main_menu.drawer;

import static com.tellalio.android.TestSupport.signIn;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.FriendRequestPost;
import com.tellalio.android.argus.api.request.LikeRequest;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.check_ins.LikesAndCommentsDetailsActivity;
import com.tellalio.android.argus.community.FriendsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The notifications drawer lists the user's social notifications from the server; tapping one
 * opens its link (a like its check-in, a friend request the friends screen).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsDrawerTest {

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
    public void showsALikeAndOpensItsCheckIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // signUp returns the new user's session, which is reused to post the check-in and to sign
        // in again later.
        Session alice = signUp("alice@example.org");
        CheckIn status = new CheckIn("status");
        status.setNote("Ran 5 km");
        status.setPrivacy(1);
        // The posted check-in's server id is what the other user likes.
        ICheckIn posted = API.getInstance().callRequest(new NewCheckInRequest(alice, status));
        // Signing up another user makes the like below come from that user.
        signUp("bob@example.org");
        API.getInstance().callRequest(new LikeRequest(EndPointType.CHECK_IN, posted.getId()));
        // alice again, as after her sign-in
        signIn(alice);

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NotificationDrawerFragment drawer = new NotificationDrawerFragment();
        // commitNow attaches the drawer at once, so its view can be read next.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, drawer).commitNow();
        // Marks the drawer as shown to the user before its list is awaited.
        drawer.setUserVisibleHint(true);

        ListView list = (ListView) drawer.getView().findViewById(R.id.fragment_right_drawer_listview);
        // Polls until the server's answer fills the list with exactly one notification.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Builds the row through the adapter with no view to reuse, and both the text check and
        // the click use that row.
        View row = list.getAdapter().getView(0, null, list);
        String message = ((TextView) row.findViewById(R.id.listview_notification_message)).getText().toString();
        // The message text is the failure text, so a wrong wording is shown when the check fails.
        assertTrue(message, message.contains("bob liked your"));

        // Drops activities started earlier, so the next started activity is the one from the
        // click.
        shadowOf(app).clearNextStartedActivities();
        row.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LikesAndCommentsDetailsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aFriendRequestOpensTheFriendsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session alice = signUp("alice@example.org");
        signUp("bob@example.org");
        // The request is sent as the second user and names the first user's id, so the
        // notification goes to the first user.
        API.getInstance().callRequest(new FriendRequestPost(alice.getUserId()));
        // alice again, as after her sign-in
        signIn(alice);

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NotificationDrawerFragment drawer = new NotificationDrawerFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, drawer).commitNow();
        drawer.setUserVisibleHint(true);
        ListView list = (ListView) drawer.getView().findViewById(R.id.fragment_right_drawer_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        shadowOf(app).clearNextStartedActivities();
        // Clicks the first row, as the like test does.
        list.getAdapter().getView(0, null, list).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), opened.getComponent().getClassName());
    }
}
