/*
 * Tests of the friends screen against a stub server. Searching: two users are signed up and a name
 * fragment is typed. The main looper is then advanced past the search delay, and the result list
 * must hold exactly the one matching user. Tagging: two users befriend each other and a status
 * check-in screen is opened. The friend picker is started from it, and the only friend is selected
 * and confirmed from the toolbar menu. The returned result must put that friend's name on the
 * status screen.
 */
package com.tellalio.android.argus.social;

import static com.tellalio.android.TestSupport.signIn;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.FriendRequestPost;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.community.FriendsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import stubserver.StubServer;

/**
 * "find people" searches the server's users as the user types; a friend picked to tag shows
 * on the status screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsSearchTest {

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
    public void typingANameListsMatchingUsers() throws Exception {
        // Only one of the two accounts matches the search text typed below.
        signUp("bob.walker@example.org");
        signUp("alice@example.org");

        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fragment_friends_search_edit_text)).setText("bob");
        // The search is sent one second after the last key.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        ListView list = (ListView) activity.findViewById(R.id.fragment_friends_search_list_view);
        // The list fills only after the server answers, so it is polled until exactly one entry is
        // shown.
        waitFor(() -> list.getAdapter().getCount() == 1);
        AbstractUserPointer found = (AbstractUserPointer) list.getAdapter().getItem(0);
        // The single entry must be the account whose name holds the typed text.
        assertEquals("bob.walker", found.getPointerName());
    }

    @Test
    public void aTaggedFriendShowsOnTheStatusScreen() throws Exception {
        Session bob = signUp("bob@example.org");
        Session alice = signUp("alice@example.org");
        // Friend requests are posted in both directions, with signIn switching the signed-in
        // session between them, so the two users end up linked before the status screen opens.
        API.getInstance().callRequest(new FriendRequestPost(bob.getUserId()));
        signIn(bob);
        API.getInstance().callRequest(new FriendRequestPost(alice.getUserId()));
        signIn(alice);

        // The static start only records an activity start; the test reads that intent and builds
        // the status screen from it.
        CompletionActivity.startAndCreateCheckIn("status", null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CompletionActivity status = Robolectric.buildActivity(CompletionActivity.class, open).setup().get();
        waitFor(() -> status.findViewById(R.id.tag_friends_container) != null);
        status.findViewById(R.id.tag_friends_container).performClick();
        // Clicking the tag area starts the picker for a result; the recorded intent is reused to
        // build the picker, so it receives the same extras.
        ShadowActivity.IntentForResult pick = shadowOf(status).getNextStartedActivityForResult();

        FriendsActivity picker = Robolectric.buildActivity(FriendsActivity.class, pick.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.fragment_friends_search_list_view);
        // The picker lists the one friend, who is then marked selected directly on its list item.
        waitFor(() -> list.getAdapter().getCount() == 1);
        ((AbstractUserPointer) list.getAdapter().getItem(0)).setSelected(true);
        Menu menu = ((Toolbar) picker.findViewById(R.id.main_menu_toolbar)).getMenu();
        // Triggering the first toolbar action is expected to finish the pick and set the picker's
        // result.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // Robolectric does not deliver results between activities, so the picker's code and data
        // are passed back to the status screen by hand.
        shadowOf(status).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        CharSequence label = ((TextView) status.findViewById(R.id.tag_friends)).getText();
        // The label itself is the failure message, so a mismatch shows what the screen displayed.
        assertTrue(label.toString(), label.toString().contains("bob"));
    }
}
