package com.tellalio.android.argus.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.community.FriendsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * D1: "find people" searches the server's users as the user types.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsSearchTest {

    @Rule
    public SignedInServer server = new SignedInServer();

    @Test
    public void typingANameListsMatchingUsers() throws Exception {
        server.signIn("bob.walker@example.org");
        server.signIn("alice@example.org");

        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fragment_friends_search_edit_text)).setText("bob");
        // The search is sent one second after the last key.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        ListView list = (ListView) activity.findViewById(R.id.fragment_friends_search_list_view);
        SignedInServer.waitFor(() -> list.getAdapter().getCount() == 1);
        AbstractUserPointer found = (AbstractUserPointer) list.getAdapter().getItem(0);
        assertEquals("bob.walker", found.getPointerName());
    }
}
