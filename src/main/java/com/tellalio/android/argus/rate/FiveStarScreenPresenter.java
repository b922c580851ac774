/*
 * Asks whether the user will give five stars. A yes records the rate click in
 * RateUsSharedPreferences and opens the app's store page; a no uses the base default and only
 * closes the dialog. Each call to getPositiveListener builds new preferences and a new listener
 * from the screen's activity, and the listener keeps that activity to launch the store.
 */
package com.tellalio.android.argus.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.tellalio.android.argus.R;

import java.util.Map;

/**
 * First screen "Will you rate it 5 stars?"
 * Closed if "No"
 * Sends to google play if "Yes"
 */
public class FiveStarScreenPresenter extends DialogPresenter {

    @Override
    public String getDialogTitle(Context context) {
        // The resource is passed through String.format with no arguments, so any %% in it becomes
        // a single %.
        return String.format(context.getString(R.string.rater_five_star_screen_title_format));
    }

    @Override
    public String getDialogTitle(Context context, String AZBText, Map<String, Object> AZBRaterText) {
        return AZBText;
    }

    /**
     * These overrides only delegate to the base, which returns the given text unchanged.
     */
    @Override
    public String getDialogPositiveLabel(String AZBText) {
        return super.getDialogPositiveLabel(AZBText);
    }

    @Override
    public String getDialogNegativeLabel(String AZBText) {
        return super.getDialogNegativeLabel(AZBText);
    }


    @Override
    public String getDialogNegativeLabel(Context context) {
        return context.getString(R.string.five_stars_dialog_no);
    }

    @Override
    public String getDialogPositiveLabel(Context context) {
        return context.getString(R.string.five_stars_dialog_yes);
    }

    @Override
    public DialogInterface.OnClickListener getPositiveListener(TechnicalSupportPresenter.Screen screen) {
        Activity activity = screen.getActivity();
        return new PositiveButtonOnClickListener(
                activity,
                new RateUsSharedPreferences(activity));
    }

    private static class PositiveButtonOnClickListener implements DialogInterface.OnClickListener {

        private Context context;
        private RateUsSharedPreferences rateUsSharedPreferences;

        public PositiveButtonOnClickListener(Context context,
                                             RateUsSharedPreferences rateUsSharedPreferences) {
            this.context = context;
            this.rateUsSharedPreferences = rateUsSharedPreferences;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The click is recorded first, whatever the user then does on the store page.
            rateUsSharedPreferences.userClickedOnRateButton();
            openGooglePlay(context);
            dialog.dismiss();
        }

        private void openGooglePlay(Context context) {
            String packageName = "com.tellalio.android.argus";
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

}
