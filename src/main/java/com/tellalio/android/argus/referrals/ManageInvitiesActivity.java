/*
 * Shows a user's earned rewards, their reward history and the premium expiration date, with a
 * presenter deciding what to show through the ManageInvitiesContract.View methods. onCreate binds
 * the views, builds the presenter and forwards each lifecycle event to it after the superclass
 * call. Clicks on Send Invites and on a row's activate control are routed back to the presenter.
 * Both lists use the same RewardsAdapter, whose rows differ only in their label and whether the
 * activate control is shown.
 */
package com.tellalio.android.argus.referrals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Reward;
import com.tellalio.android.argus.common.BaseCommonActivity;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Globals;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ManageInvitiesActivity extends BaseCommonActivity implements ManageInvitiesContract.View {
    private static final String TAG = ManageInvitiesActivity.class.getSimpleName();

    @BindView(R.id.reward_list_view)
    protected ListView rewardListView;
    @BindView(R.id.reward_history_list_view)
    protected ListView rewardHistoryListView;
    @BindView(R.id.expiration_view)
    protected RelativeLayout expirationView;
    @BindView(R.id.expiration_date)
    protected TextView expirationDate;
    @BindView(R.id.sendInvites)
    protected Button sendInvites;
    @BindView(R.id.noRewardsView)
    protected TextView noRewardsView;
    @BindView(R.id.full_screen_progress)
    protected View progressView;
    @BindView(R.id.toolbar_main)
    protected Toolbar toolbar;

    private ManageInvitiesContract.Presenter presenter;
    private TintDrawableHelper tintDrawableHelper;
    /**
     * Replaced on every showRewardHistory call, and its rows never show the activate control.
     */
    private RewardsAdapter<Reward> rewardsHistoryAdapter;
    /**
     * Replaced on every showCurrentRewards call, and its rows carry the activate control wired to
     * the presenter.
     */
    private RewardsAdapter<String> rewardsAdapter;

    public static void start(final Activity activity) {
        activity.startActivity(new Intent(activity, ManageInvitiesActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_invities);
        // Fills the @BindView fields, which stay null until this runs, so it must come before
        // anything that touches them.
        ButterKnife.bind(this);
        tintDrawableHelper = new TintDrawableHelper(this);
        presenter = new ManageInvitiesPresenter(this, this);
        // Runs after bind, so any view method the presenter calls during its onCreate finds the
        // bound fields set.
        presenter.onCreate();

        final TextView toolbarTitleView = (TextView) findViewById(R.id.toolbar_text_view_title);
        toolbarTitleView.setText(R.string.manage_invites);
        setSupportActionBar(toolbar);
        tintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
        tintDrawableHelper.setupStatusBarBackgroundFromTheme(this);
        toolbarTitleView.setTextColor(tintDrawableHelper.getToolbarColorStateList());
        // The back arrow gets the toolbar tint from the theme, and tapping it acts like the system
        // back button.
        final Drawable drawable = tintDrawableHelper.getToolbarDrawable(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        ColorUtils.setStatusBarColor(this,
                ContextCompat.getColor(this, R.color.calories_statusbar_color),
                ContextCompat.getColor(this, R.color.calories_color));
        sendInvites.setOnClickListener(view -> presenter.onSendInvites());
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    @Override
    public void showCurrentRewards(final List<String> rewards) {
        Log.d(TAG, "Current rewards: list size - " + rewards.size());
        // An empty list shows the no-rewards text: size 0 gives VISIBLE, size 3 gives GONE, while
        // the list view itself stays as it is.
        noRewardsView.setVisibility(rewards.size() > 0 ? View.GONE : View.VISIBLE);
        // A new adapter replaces the previous one on every call, so the list shows exactly the
        // latest list passed in.
        rewardsAdapter = new RewardsAdapter<>(this, rewards, v -> presenter.onActivateEarnedPremium());
        rewardListView.setAdapter(rewardsAdapter);
    }

    @Override
    public void showRewardHistory(final List<Reward> history) {
        Log.d(TAG, "Reward history: list size - " + history.size());
        // With showActivate false the null listener is never attached, so history rows have no
        // click action.
        rewardsHistoryAdapter = new RewardsAdapter<>(this, history, false, null);
        rewardHistoryListView.setAdapter(rewardsHistoryAdapter);
    }

    @Override
    public void setPremiumExpirationVisible(final boolean visible) {
        Log.d(TAG, "Premium expiration visible:: " + visible);
        expirationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPremiumExpirationDate(final Date date) {
        // A null date leaves the expiration views unchanged; a non-null date also makes the
        // expiration view visible, whatever setPremiumExpirationVisible last set.
        if (date != null) {
            // Gives a zero-padded day and month and a four-digit year, separated by slashes, in
            // the default locale.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            expirationView.setVisibility(View.VISIBLE);
            expirationDate.setText(dateFormat.format(date).toString());
        }
    }

    @Override
    public void showProgressVisible(final boolean progress) {
        progressView.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSendInvitesVisible(final boolean visible) {
        sendInvites.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAlreadyPremiumMessage() {
        Toast.makeText(this, R.string.branch_already_premium_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Serves both lists. Rows never read their element, so T only fixes the list type, and each
     * row's label and control come from showActivate alone.
     */
    public static class RewardsAdapter<T> extends BaseAdapter {

        private final View.OnClickListener onActivateListener;
        private LayoutInflater inflater;
        private Context context;
        private List<T> rewardsList;
        private boolean showActivate;

        public RewardsAdapter(final Context context, final List<T> rewardsList,
                              final View.OnClickListener onActivateListener) {
            this(context, rewardsList, true, onActivateListener);
        }

        public RewardsAdapter(final Context context, final List<T> rewardsList, final boolean showActivate,
                              final View.OnClickListener onActivateListener) {
            this.context = context;
            this.rewardsList = rewardsList;
            this.showActivate = showActivate;
            this.onActivateListener = onActivateListener;
        }

        @Override
        public int getCount() {
            return rewardsList.size();
        }

        @Override
        public Object getItem(final int position) {
            // Returns the position itself, not the list element.
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            // The ListView passes a recycled row when it has one, so a row is inflated and its
            // holder stored as the tag only when none is given; otherwise the stored holder is
            // reused.
            if (convertView == null) {
                inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.cell_rewards_view, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // getCount is the list size, so the list is non-empty whenever a row is requested.
            // showActivate then picks the short label with the control hidden, or the long label
            // with the control shown and given the listener.
            if (rewardsList.size() > 0 && !showActivate) {
                holder.membershipText.setText("1 Month");
                holder.activateView.setVisibility(View.GONE);
            } else if (rewardsList.size() > 0 && showActivate) {
                holder.membershipText.setText("1 Month Membership");
                holder.activateView.setVisibility(View.VISIBLE);
                holder.activateView.setOnClickListener(onActivateListener);
            }

            // Runs for every row, including rows whose activate view is hidden.
            Globals.changeDrawableBackground(holder.activateView, context,
                    R.color.calories_color);
            return convertView;
        }

        /**
         * Keeps the row's two views so recycled rows skip the lookups; the constructor fills them
         * through the generated binding.
         */
        static class ViewHolder {
            @BindView(R.id.activateView)
            protected LinearLayout activateView;
            @BindView(R.id.membershipText)
            protected TextView membershipText;

            public ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }
    }
}
