/*
 * Full-screen Android activity that shows a referral invitation, with a photo, title and subtitle
 * on a colored background, and a button that sends the invitation. A SendReferralPresenter fills
 * it through the SendReferralContract.View methods and handles the button tap; the activity only
 * binds the views, forwards lifecycle calls and closes itself when the cross is tapped.
 */
package com.tellalio.android.argus.referrals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.common.BaseCommonActivity;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.Globals;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class SendReferralActivity extends BaseCommonActivity implements SendReferralContract.View {

    @BindView(R.id.full_screen_progress)
    protected View progress;

    @BindView(R.id.imageview)
    protected ImageView imageView;

    @BindView(R.id.title)
    protected TextView titleText;

    @BindView(R.id.subtitle)
    protected TextView subTitleText;

    @BindView(R.id.cross)
    protected CenteredCustomFontView crossView;

    @BindView(R.id.getPremiumView)
    protected RelativeLayout getPremiumView;

    @BindView(R.id.getpremiumtext)
    protected TextView getpremiumtext;

    @BindView(R.id.mainView)
    protected LinearLayout mainView;

    private SendReferralContract.Presenter presenter;

    /**
     * Opens this screen from the given activity with no extras.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SendReferralActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_referral);
        ButterKnife.bind(this);
        // Views are bound before the presenter is created and started, so any view method it calls
        // finds its fields already set.
        presenter = new SendReferralPresenter(this, this);
        presenter.onCreate();

        // The close glyph is text taken from the icon map, shown by the custom font view.
        crossView.setText(ArgusIconMap.getInstance().get("close"));
        crossView.setOnClickListener(view -> {finish();});
        // Gives the invite button a white drawable background.
        Globals.changeDrawableBackground(getPremiumView, this, R.color.white);
        getPremiumView.setOnClickListener(view -> {
            presenter.onSendInvitation();
        });
    }

    @Override
    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showInviteData(String photoUrl, String title, String subtitle) {
        // The image loads asynchronously into the view, while the title and subtitle are set at
        // once.
        PicassoHttps.getInstance().load(photoUrl).into(imageView);
        titleText.setText(title);
        subTitleText.setText(subtitle);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        mainView.setBackgroundColor(backgroundColor);
    }

    @Override
    public void setInviteButtonVisible(boolean visible) {
        if (visible) {
            getPremiumView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // when it is hidden.
            getPremiumView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter release its resources once the activity is destroyed.
        presenter.onDestroy();
    }
}
