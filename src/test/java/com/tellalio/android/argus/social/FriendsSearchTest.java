package com.tellalio.android.argus.social;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.community.FriendsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;

/**
 * D1: "find people" searches the server's users as the user types.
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
        signUp("bob.walker@example.org");
        signUp("alice@example.org");

        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fragment_friends_search_edit_text)).setText("bob");
        // The search is sent one second after the last key.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        ListView list = (ListView) activity.findViewById(R.id.fragment_friends_search_list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        AbstractUserPointer found = (AbstractUserPointer) list.getAdapter().getItem(0);
        assertEquals("bob.walker", found.getPointerName());
    }
}
