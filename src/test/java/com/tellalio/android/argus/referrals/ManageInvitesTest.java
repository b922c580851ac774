package com.tellalio.android.argus.referrals;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.social.SignedInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * D6: each referral credit on the server is a month of membership the user can activate.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageInvitesTest {

    @Rule
    public SignedInServer server = new SignedInServer();

    @Test
    public void creditsAreListedAndActivated() throws Exception {
        server.signIn("rita@example.org");
        server.server.addReferralCredits("rita@example.org", 2);

        ManageInvitiesActivity activity = Robolectric.buildActivity(ManageInvitiesActivity.class).setup().get();
        ListView rewards = (ListView) activity.findViewById(R.id.reward_list_view);
        SignedInServer.waitFor(() -> rewards.getAdapter() != null && rewards.getAdapter().getCount() == 2);
        SignedInServer.waitFor(() -> activity.findViewById(R.id.sendInvites).getVisibility() == View.VISIBLE);

        View row = rewards.getAdapter().getView(0, null, rewards);
        row.findViewById(R.id.activateView).performClick();
        SignedInServer.waitFor(() -> rewards.getAdapter().getCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.noRewardsView).getVisibility());
    }
}
