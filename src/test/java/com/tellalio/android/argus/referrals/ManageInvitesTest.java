/*
 * Gives a new user two referral credits on the stub server, opens the invites screen and waits
 * until the rewards list has two rows and the send-invites control is visible. Activating the
 * first row, inflated through the adapter, must leave one row, with the no-rewards view hidden.
 */
package com.tellalio.android.argus.referrals;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.tellalio.android.argus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Each referral credit on the server is a month of membership the user can activate.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageInvitesTest {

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
    public void creditsAreListedAndActivated() throws Exception {
        signUp("rita@example.org");
        server.addReferralCredits("rita@example.org", 2);

        ManageInvitiesActivity activity = Robolectric.buildActivity(ManageInvitiesActivity.class).setup().get();
        ListView rewards = (ListView) activity.findViewById(R.id.reward_list_view);
        // The adapter may be null until the server's answer arrives, so it is checked before its
        // count.
        waitFor(() -> rewards.getAdapter() != null && rewards.getAdapter().getCount() == 2);
        waitFor(() -> activity.findViewById(R.id.sendInvites).getVisibility() == View.VISIBLE);

        // The row is inflated from the adapter rather than taken from the laid-out list, and its
        // activate control is clicked.
        View row = rewards.getAdapter().getView(0, null, rewards);
        row.findViewById(R.id.activateView).performClick();
        waitFor(() -> rewards.getAdapter().getCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.noRewardsView).getVisibility());
    }
}
