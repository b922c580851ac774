/*
 * Contract between the view and presenter of a weight lose or gain screen. The view sets up radio
 * values in pounds or kilograms and moves on with the profile; the presenter receives lifecycle,
 * radio and next-click events.
 */
package com.tellalio.android.argus.onboarding;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;

public interface WeightLoseGainContract {


    interface View{

        void initBackArrow();

        void setLBSRadioButtonValues(Float minValueKG, Float maxValueKG, Float valueToBeSet, UnitsType unitsOrDefault);

        void setKGRadioButtonValues(Float minValueKG, Float maxValueKG, Float valueToBeSet, UnitsType unitsOrDefault);

        void updateRadioText(int radioId);

        void radioCheckedListener();

        void callNextIntent(UserProfile profile);
    }

    interface Presenter{
        void onCreate();

        void onRadioButtonCheckChange(int radioId);

        void onResume();

        void onDestroy();

        void onNextClick();
    }

}
