/*
 * Fills the drawer with the main screen's fixed menu by overriding getElements; the base fragment
 * turns each element into a row and then appends its settings row after them.
 */
package com.tellalio.android.argus.main_menu.drawer;

import com.tellalio.android.argus.main_menu.elements.CaloriesMenuElement;
import com.tellalio.android.argus.main_menu.elements.ChallengesMenuElement;
import com.tellalio.android.argus.main_menu.elements.DevicesAndAppsMenuElement;
import com.tellalio.android.argus.main_menu.elements.FriendsAndFollowersMenuElement;
import com.tellalio.android.argus.main_menu.elements.GetPremiumMenuElement;
import com.tellalio.android.argus.main_menu.elements.GoalsMenuElement;
import com.tellalio.android.argus.main_menu.elements.GroupsMenuElement;
import com.tellalio.android.argus.main_menu.elements.HealthAndFitnessArticlesMenuElement;
import com.tellalio.android.argus.main_menu.elements.ManageInvitiesMenuElement;
import com.tellalio.android.argus.main_menu.elements.MenuElement;
import com.tellalio.android.argus.main_menu.elements.PremiumMenuElement;
import com.tellalio.android.argus.main_menu.elements.WorkoutPlanMenuElement;

import java.util.ArrayList;
import java.util.List;

public class LeftDrawerFragment
        extends ApplicationSettingFragment {
    @Override
    protected List<MenuElement> getElements() {
        // A fresh mutable list is built on every call, because the base class appends the settings
        // element to the returned list.
        ArrayList<MenuElement> mMenuElements = new ArrayList<>();
        boolean hasIntitationEnabled = true;
        // The premium row comes first; the base class's update removes the first row tagged with a
        // PremiumMenuElement once premium status is true.
        mMenuElements.add(new PremiumMenuElement());
        // With the flag set to true, the GetPremium and ManageInvities rows always follow the
        // premium row.
        if (hasIntitationEnabled) {
            mMenuElements.add(new GetPremiumMenuElement());
            mMenuElements.add(new ManageInvitiesMenuElement());
        }
        // The remaining rows keep this order in the drawer, and settings follows the last one.
        mMenuElements.add(new GoalsMenuElement());
        mMenuElements.add(new ChallengesMenuElement());
        mMenuElements.add(new FriendsAndFollowersMenuElement());
        mMenuElements.add(new GroupsMenuElement());
        mMenuElements.add(new CaloriesMenuElement());
        mMenuElements.add(new WorkoutPlanMenuElement());
        mMenuElements.add(new HealthAndFitnessArticlesMenuElement());
        mMenuElements.add(new DevicesAndAppsMenuElement());

        return mMenuElements;
    }
}
