/*
 * Drives the referral invite screen. onCreate hides the invite button, asks UserProfileRetriever
 * for a profile from the LOGGED and NOT_LOGGED sources, and loads AZB referral settings through an
 * RxJava Maybe. Built-in defaults replace the settings when they come back null. The settings
 * reach the view as image, title, subtitle and background color, and the button appears once
 * onRetrieved delivers a profile. onDestroy cancels the load and switches to the no-op view.
 */
package com.tellalio.android.argus.referrals;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.Log;

import io.reactivex.Maybe;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Map;

public class SendReferralPresenter implements SendReferralContract.Presenter,
    UserProfileRetriever.UserRetrieveListener {

  private final static String TAG = "SendReferralPresenter";
  private final UserProfileRetriever retriever;
  /**
   * Holds the settings subscription so onDestroy can cancel it before it reaches the view.
   */
  private final CompositeDisposable disposable = new CompositeDisposable();
  private Context context;
  private SendReferralContract.View view;
  private UserProfile userProfile;
  private Uri generatedLink;

  public SendReferralPresenter(Context context, SendReferralContract.View view) {
    this.context = context;
    this.view = view;
    retriever = new UserProfileRetriever();
  }

  @Override
  public void onCreate() {
    // Stays hidden until onRetrieved supplies a profile, since onSendInvitation shares nothing
    // without one.
    view.setInviteButtonVisible(false);
    retriever.setRetrieveListener(this);
    retriever.retrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
    loadAzbReferralData();
  }

  private void loadAzbReferralData() {
    view.showProgress(true);
    disposable.add(
        Maybe.<Map<String, Object>>create(emitter -> {
          Map<String, Object> data = AZB.getReferralSettings();
          if (data != null) {
            emitter.onSuccess(data);
          } else {
            emitter.onSuccess(createDefaultReferralData());
          }
          emitter.onComplete();
        })
            .compose(SchedulersHelper.ioMaybe())
            .subscribe(this::presentAzbData,
                throwable -> Log.e(TAG, "Failed to get AZB settings", throwable))
    );
  }

  /**
   * The keys match those read by presentAzbData and parseBackgroundColor. The color is hex digits
   * without the leading '#'.
   */
  private Map<String, Object> createDefaultReferralData() {
    Map<String, Object> data = new HashMap<>();
    data.put("backGroundColor", DefaultAzbData.BACKGROUND_COLOR);
    data.put("imageUrl", DefaultAzbData.IMAGE_URL);
    data.put("subtitle", DefaultAzbData.SUBTITLE);
    data.put("title", DefaultAzbData.TITLE);
    return data;
  }

  /**
   * Expects imageUrl, title and subtitle keys and passes each value on as its toString text.
   */
  private void presentAzbData(Map<String, Object> data) {
    view.showProgress(false);
    view.showInviteData(data.get("imageUrl").toString(),
        data.get("title").toString(),
        data.get("subtitle").toString()
    );
    parseBackgroundColor(data);
  }

  /**
   * Example: "4794be" becomes "#4794be", which Color.parseColor turns into the opaque value
   * 0xFF4794BE. A missing backGroundColor key ends in the NullPointerException branch through
   * toString on null.
   */
  private void parseBackgroundColor(Map<String, Object> data) {
    int color = 0;
    try {
      String colorString = data.get("backGroundColor").toString();
      // If parsing throws, the finally block still sends 0 to the view, and the exception is
      // logged.
      color = Color.parseColor(String.format("#%s", colorString));
    } catch (IllegalArgumentException | NullPointerException e) {
      Log.e(TAG, "Failed to parse background color", e);
    } finally {
      view.setBackgroundColor(color);
    }
  }

  @Override
  public void onDestroy() {
    // clear disposes the pending settings load while leaving the container reusable. The NULL view
    // absorbs calls from callbacks that still arrive, such as onRetrieved.
    disposable.clear();
    context = null;
    view = SendReferralContract.View.NULL;
  }

  @Override
  public void onSendInvitation() {
    // With no session, a non-cancelable dialog offers login through AuthenticationActivity. With a
    // session but no profile yet, nothing happens.
    Session session = SessionController.getDefaultSession();
    if (session == null) {
      final AlertDialog alertDialog = new AlertDialog.Builder(context)
          .setCancelable(false)
          .setTitle(R.string.invite_activate_title)
          .setMessage(R.string.invite_activate_text)
          .setPositiveButton(R.string.action_log_in, (dialog, which) -> {
            AuthenticationActivity
                .start(context, AuthenticationActivity.Params.SHOW_OVERLAY);
          })
          .setNegativeButton(R.string.action_cancel, (dialog, id) -> dialog.cancel())
          .create();
      alertDialog.show();
    } else if (userProfile != null) {
      Uri uri = getInvitationLink();
      ReferralsManager.shareReferralLink(uri, context);
    }
  }

  /**
   * Lazy cache: ReferralsManager.createReferralLink runs on the first share and again only while
   * its result is null, and later shares reuse the stored link.
   */
  private Uri getInvitationLink() {
    if (generatedLink == null) {
      generatedLink = ReferralsManager.createReferralLink(userProfile, context);
    }
    return generatedLink;
  }

  /**
   * Listener callback registered in onCreate; stores the profile that getInvitationLink needs.
   */
  @Override
  public void onRetrieved(UserProfile userProfile) {
    this.userProfile = userProfile;
    view.setInviteButtonVisible(true);
  }

  /**
   * Fallback settings used when AZB returns null.
   */
  static class DefaultAzbData {
    public static final String TITLE = "INVITE 3 FRIENDS\nGET 1 MONTH PREMIUM";
    public static final String SUBTITLE = "When three friends use your link to sign up, they will each get one month of Premium.";
    public static final String IMAGE_URL = "http://static.referral-assets.example/assets/ihr/Invite.jpg";
    public static final String BACKGROUND_COLOR = "4794be";
  }

}
