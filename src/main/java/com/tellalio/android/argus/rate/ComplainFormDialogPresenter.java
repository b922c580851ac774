/*
 * Swaps the complaint dialog's positive action for a form: tapping yes creates a
 * UserProfileRetriever with this presenter as its listener and asks for the current profile.
 * onRetrieved then builds a form URL from that profile and opens it in FullScreenWebViewActivity.
 * The title and negative handling come from ComplaintScreenPresenter.
 */
package com.tellalio.android.argus.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;

public class ComplainFormDialogPresenter extends ComplaintScreenPresenter implements UserProfileRetriever.UserRetrieveListener{
  private static final String FORM_TEMPLATE_URL = "https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?usp=sf_link";

  @Override
  public String getDialogNegativeLabel(Context context) {
    return context.getString(R.string.complain_dialog_no);
  }

  @Override
  public String getDialogPositiveLabel(Context context) {
    return context.getString(R.string.complain_dialog_yes);
  }

  @Override
  public DialogInterface.OnClickListener getPositiveListener(TechnicalSupportPresenter.Screen screen) {
    // The screen argument is not used, so the parent's bottom-sheet menu is never shown from here.
    return (dialog, which) -> {
        requestUserProfile();
    };
  }

  private void requestUserProfile() {
    UserProfileRetriever profileRetriever = new UserProfileRetriever();
    profileRetriever.setRetrieveListener(this);
    profileRetriever.retrieveCurrentProfile();
  }

  @Override
  public void onRetrieved(UserProfile userProfile) {
    // A null profile ends the flow quietly and the form never opens.
    if (userProfile != null) {
      String formUrl = String.format(FORM_TEMPLATE_URL,
              userProfile.getEmail(),
              userProfile.getId(),
              "com.tellalio.android.argus");
      FullScreenWebViewActivity.start(Uri.parse(formUrl), false);
    }
  }
}
