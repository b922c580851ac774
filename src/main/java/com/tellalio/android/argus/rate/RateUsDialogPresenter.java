/*
 * Supplies text and button behaviour for the rate-us dialog to the DialogPresenter base class.
 * Default title and labels come from string resources, while the AZB variant passes the given text
 * through and stores the rater map in a static field. Both button listeners read that static map
 * when clicked. The negative button opens a ComplainFormDialogPresenter and the positive one a
 * FiveStarScreenPresenter. Each uses the rater2 or rater3 text when present and falls back to the
 * plain dialog when no map has been stored.
 */
package com.tellalio.android.argus.rate;

import android.content.Context;
import android.content.DialogInterface;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.AZB;

import java.util.HashMap;
import java.util.Map;

public class RateUsDialogPresenter extends DialogPresenter{

    /**
     * Static, so these fields are shared by every instance and by both listeners. Texts set by one
     * click remain for the next, and the map stays set until another getDialogTitle call with
     * rater data replaces it.
     */
    private static String title, leftbtn,rightbtn;
    private static Map<String,Object> raterAZBData;

    @Override
    public String getDialogTitle(Context c) {
        // The title resource is a format string whose placeholder receives the app name.
        return String.format(c.getString(R.string.rate_us_dialog_title_format), c.getString(R.string.app_name));
    }

    @Override
    public String getDialogTitle(Context c,String AZBText, Map<String,Object> RaterAZBData) {
        // The listeners are static classes with no reference to this dialog, so they see rater
        // data only if this method has run before their click.
        raterAZBData = RaterAZBData;
        return AZBText;
    }

    @Override
    public DialogInterface.OnClickListener getPositiveListener(TechnicalSupportPresenter.Screen screen) {
        return new  RateUsDialogPresenter.PositiveButtonOnClickListener(screen);
    }

    /**
     * Delegates to the base class unchanged, as does the positive variant below.
     */
    @Override
    public String getDialogNegativeLabel(String AZBText) {
        return super.getDialogNegativeLabel(AZBText);
    }

    @Override
    public String getDialogPositiveLabel(String AZBText) {
        return super.getDialogPositiveLabel(AZBText);
    }

    @Override
    public String getDialogNegativeLabel(Context c) {
        return c.getString(R.string.rate_dialog_no);
    }

    @Override
    public String getDialogPositiveLabel(Context c) {
        return c.getString(R.string.rate_dialog_yes);
    }

    @Override
    public DialogInterface.OnClickListener getNegativeListener(TechnicalSupportPresenter.Screen screen) {
        return new  RateUsDialogPresenter.NegativeButtonOnClickListener(screen);
    }

    private static class NegativeButtonOnClickListener implements
            DialogInterface.OnClickListener {

        private TechnicalSupportPresenter.Screen mScreen;

        public NegativeButtonOnClickListener(TechnicalSupportPresenter.Screen screen) {
            mScreen = screen;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ComplainFormDialogPresenter complaintScreenPresenter = new ComplainFormDialogPresenter();

            // A null map means no AZB title has been requested yet, so the plain complaint dialog
            // is shown.
            if(raterAZBData != null){
                if(raterAZBData.containsKey(AZB.KEY_TWO_STEP_RATER)){

                    HashMap<String, Object> twoStepRaterVal = (HashMap<String, Object>) raterAZBData.get(AZB.KEY_TWO_STEP_RATER);
                    // Without a rater2 entry, the static title and button fields keep whatever an
                    // earlier click or title call left, possibly null.
                    if(twoStepRaterVal.containsKey("rater2")){

                        HashMap<String, Object> rater2Val = (HashMap<String, Object>) twoStepRaterVal.get("rater2");
                        title = rater2Val.get("text").toString();
                        leftbtn = rater2Val.get("leftButtonText").toString();
                        rightbtn =  rater2Val.get("rightButtonText").toString();
                    }
                }
                complaintScreenPresenter.showDialog(mScreen,title,leftbtn,rightbtn,raterAZBData);
            }else{
                complaintScreenPresenter.showDialog(mScreen);
            }
            // The rate dialog is dismissed only after the follow-up dialog has been requested.
            dialog.dismiss();
        }
    }

    private static class PositiveButtonOnClickListener implements
            DialogInterface.OnClickListener {

        private TechnicalSupportPresenter.Screen mScreen;

        public PositiveButtonOnClickListener(TechnicalSupportPresenter.Screen screen) {
            mScreen = screen;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FiveStarScreenPresenter fiveStarScreenPresenter = new FiveStarScreenPresenter();
            if(raterAZBData != null){
                if(raterAZBData.containsKey(AZB.KEY_TWO_STEP_RATER)){

                    HashMap<String, Object> twoStepRaterVal = (HashMap<String, Object>) raterAZBData.get(AZB.KEY_TWO_STEP_RATER);
                    // Same lookup as the negative listener but on the rater3 entry, feeding the
                    // five-star screen.
                    if(twoStepRaterVal.containsKey("rater3")){

                        HashMap<String, Object> rater3Val = (HashMap<String, Object>) twoStepRaterVal.get("rater3");
                        title = rater3Val.get("text").toString();
                        leftbtn = rater3Val.get("leftButtonText").toString();
                        rightbtn =  rater3Val.get("rightButtonText").toString();
                    }
                }
                fiveStarScreenPresenter.showDialog(mScreen,title,leftbtn,rightbtn,raterAZBData);
            }else{
                fiveStarScreenPresenter.showDialog(mScreen);
            }

            dialog.dismiss();
        }
    }
}
