/*
 * Lets the user pick an activity definition to check in, through five shortcut buttons, a search
 * field that filters the non-hidden definitions, and two lists: the user's own recent choices and
 * a fixed popular set. onCreate builds searchList, wires the views and binds CheckInsSyncService.
 * When the service connects, it queries activity priorities asynchronously, fills both lists from
 * searchList and unbinds. Soft-keyboard callbacks switch the layout between browsing and
 * searching. A chosen definition may first show a keyguard alert dialog, then becomes a check-in
 * deep link handed to ParseDeepLinkActivity, and the screen finishes.
 */
package com.tellalio.android.argus.main_menu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.ActivityPriority;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.utils.KeyguardUtils;
import com.tellalio.android.argus.utils.SoftKeyboardStateListener;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.ActivityDefinitionViewGroup;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FilterableEditText;
import com.tellalio.android.argus.view.IrregularButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class SelectActivity extends AppCompatActivity implements SoftKeyboardStateListener.SoftKeyboardStateInterface, EditTextFilterable.FilterableEditTextEventListener {

    private SoftKeyboardStateListener softKeyboardStateListener;

    /**
     * Shared by all three view groups; it reads the ActivityDefinition from the tapped view's tag,
     * so insertDataIntoLayout is expected to tag each item view with its definition.
     */
    final View.OnClickListener activityClick = view -> {
            ActivityDefinition activityDefinition = (ActivityDefinition) view.getTag();
            onUserClickedOnActivity(activityDefinition);
    };

    /**
     * Maximum number of entries fillUserList returns.
     */
    private static final int LIST_SIZE = 10;

    ActivityDefinitionViewGroup mPopularViewGroup;
    ActivityDefinitionViewGroup mUserSelectViewGroup;

    private ActivityDefinitionViewGroup mSearchViewGroup;

    private IrregularButton statusButton;
    private IrregularButton eatButton;
    private IrregularButton moveButton;
    private IrregularButton workoutButton;
    private IrregularButton sleepButton;

    /**
     * Orders both searchList and the popular list, so the two sort the same way.
     */
    private Comparator<ActivityDefinition> popularActivityComparator = new ActivityDefinitionByPriorityComparator();

    /**
     * Non-hidden definitions in comparator order; the search filter and the service callback both
     * read this same list.
     */
    List<ActivityDefinition> searchList;

    /**
     * Keyguard flags are added on attach and cleared on detach, so they apply only while this
     * window is attached.
     */
    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        WindowUtils.addKeyguardFlags(getWindow());
    }

    @Override
    public void onDetachedFromWindow() {

        WindowUtils.clearKeyguardFlags(getWindow());

        super.onDetachedFromWindow();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user_activity);

        ViewGroup searchLinearLayout = (ViewGroup)findViewById(R.id.fragment_select_activity_search_linear);
        ViewGroup searchContainer = (ViewGroup)findViewById(R.id.search_layout);

        // Copied into a new ArrayList, so fillSearchList works on a snapshot of the provider's
        // definitions.
        List<ActivityDefinition> allActivities = new ArrayList<>(ActivityDefinitionsProvider.getInstance().getActivities());

        // Both containers are null-checked before animated layout transitions are enabled on them.
        if(searchContainer!= null) {
            ViewUtils.setLayoutTransitionToAnimateAll(searchContainer, true);
        }
        if(searchLinearLayout!= null) {
            ViewUtils.setLayoutTransitionToAnimateAll(searchLinearLayout, true);
        }

        mSearchViewGroup = (ActivityDefinitionViewGroup) findViewById(R.id.search_view_group);
        mPopularViewGroup = (ActivityDefinitionViewGroup) findViewById(R.id.popular_view_group);
        mUserSelectViewGroup = (ActivityDefinitionViewGroup) findViewById(R.id.user_select_view_group);

        // Only the user group gets a fixed header here; afterFilter sets the search group's header
        // from the result count.
        mUserSelectViewGroup.setHeaderText(getString(R.string.activity_definition_header_text_user_selection));

        // Must be created before fillSearchList fills it and before initMultiAutoCompleteTextView
        // hands it to the filter.
        searchList = new ArrayList<>();

        fillSearchList(allActivities);

        Intent intent = new Intent(SelectActivity.this, CheckInsSyncService.class);

        // BIND_AUTO_CREATE starts the service if needed; the lists stay empty until mConnection's
        // callback fills them.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        initMultiAutoCompleteTextView();
        initFab();
        softKeyboardStateListener = new SoftKeyboardStateListener(findViewById(R.id.select_activity_root), this);

        CenteredCustomFontView magnify = (CenteredCustomFontView) findViewById(R.id.fragment_select_activity_magnify);
        magnify.setText(MaterialDesignIconMap.getInstance().get("magnify"));


        statusButton = (IrregularButton) findViewById(R.id.status_button);
        eatButton = (IrregularButton) findViewById(R.id.eat_button);
        moveButton = (IrregularButton) findViewById(R.id.move_button);
        workoutButton = (IrregularButton) findViewById(R.id.workout_button);
        sleepButton = (IrregularButton) findViewById(R.id.sleep_button);


        // Shortcuts look a definition up by type and optional subtype (null when there is none).
        // Move is the exception: it opens SelectMovableActivity and closes this screen instead of
        // deep-linking.
        statusButton.setOnClickListener(view -> onUserClickedOnActivity(ActivityDefinitionsProvider.getInstance().getActivityForType("status", null)));
        eatButton.setOnClickListener(view -> onUserClickedOnActivity(ActivityDefinitionsProvider.getInstance().getActivityForType("food", null)));
        moveButton.setOnClickListener(view -> {
            Intent startMovableActivityIntent = new Intent(view.getContext(), SelectMovableActivity.class);
            startActivity(startMovableActivityIntent);
            finish();
        });
        workoutButton.setOnClickListener(view -> onUserClickedOnActivity(ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "workout")));
        sleepButton.setOnClickListener(view -> onUserClickedOnActivity(ActivityDefinitionsProvider.getInstance().getActivityForType("sleepreport", null)));

    }

    @Override
    protected void onDestroy() {
        // unbindService does nothing if the service callback already unbound, so no connection is
        // released twice.
        softKeyboardStateListener.unregister();
        unbindService();
        super.onDestroy();
    }

    /**
     * Appends every definition whose group is not HIDDEN to searchList, then sorts it.
     */
    private void fillSearchList(List<ActivityDefinition> activityDefinitions) {

        for(ActivityDefinition activityDefinition : activityDefinitions){
            if(activityDefinition.getAndroidGroup() !=   ActivityDefinition.Group.HIDDEN) {
                searchList.add(activityDefinition);
            }
        }

        Collections.sort(searchList, popularActivityComparator);
    }

    /**
     * Indexes all definitions by their type-subtype key, then walks the priorities in the set's
     * own order and keeps each one with a matching definition. If two definitions share a key, the
     * later one wins. With 14 matches only the first 10 are returned; with 3 matches, all 3 are.
     */
    final List<ActivityDefinition> fillUserList(SortedSet<ActivityPriority> from, List<ActivityDefinition> all) {

        List<ActivityDefinition> userActivities = new ArrayList<>();

        Iterator<ActivityPriority> iterator = from.iterator();
        HashMap<String, ActivityDefinition> typeSubtypeKeyToActivityDefinition = new HashMap<>();

        for (ActivityDefinition activityDefinition : all) {
            typeSubtypeKeyToActivityDefinition.put(buildKey(activityDefinition.getType(), activityDefinition.getSubtype()), activityDefinition);
        }

        while (iterator.hasNext()) {
            ActivityPriority activityPriority = iterator.next();
            final ActivityDefinition temp = typeSubtypeKeyToActivityDefinition.get(buildKey(activityPriority.getType(), activityPriority.getSubtype()));
            if (temp != null) userActivities.add(temp);
        }

        // subList returns a view backed by userActivities, not a separate copy.
        return  userActivities.subList(0, Math.min(LIST_SIZE, userActivities.size()));
    }

    private String buildKey(String type, String subtype) {
        // String concatenation turns a null subtype into "null", so ("heartrate", null) yields
        // "heartrate-null". Both definitions and priorities are keyed this way, so null subtypes
        // still match each other.
        return type + "-" + subtype;
    }

    /**
     * Builds a new list each call from four fixed type/subtype lookups, sorted with the same
     * comparator as the search list.
     */
    final ArrayList<ActivityDefinition> fillPopularList(List<ActivityDefinition> activityDefinitions) {

        final ArrayList<ActivityDefinition> popularActivities = new ArrayList<>();

        popularActivities.add(ActivityDefinitionsProvider.getInstance().getActivityForType("drink", "water"));
        popularActivities.add(ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run"));
        popularActivities.add(ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "walking"));
        popularActivities.add(ActivityDefinitionsProvider.getInstance().getActivityForType("heartrate", null));

        Collections.sort(popularActivities, popularActivityComparator);

        return  popularActivities;
    }

    private void initMultiAutoCompleteTextView(){

        FilterableEditText editText = (FilterableEditText) findViewById(R.id.fragment_select_activity_edittext);
        // The filter searches searchList and reports its results back through afterFilter on this
        // activity.
        editText.setFilterable(new EditTextFilterable(searchList, this));

        CenteredCustomFontView clear = (CenteredCustomFontView) findViewById(R.id.clear_button);
        clear.setText(MaterialDesignIconMap.getInstance().get("close"));

        // Clear only hides the soft keyboard. It does not empty the text field.
        clear.setOnClickListener(view -> KeyboardUtils.hideSoftKeyboard(editText));

    }

    private void initFab(){
        View fab = findViewById(R.id.fragment_select_activity_fab);
        // Routes through the overridden finish, so closing fades out.
        fab.setOnClickListener(view -> finish());
    }

    @Override
    public void onSoftKeyboardHide() {
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT, and a rule value of -1 means TRUE. With the
        // keyboard hidden, the search bar is centred, the clear button and results are hidden, and
        // the fab, content and small container come back.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2,-1);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        View view = findViewById(R.id.fragment_select_activity_search_linear);
        view.setLayoutParams(layoutParams);

        findViewById(R.id.clear_button).setVisibility(View.GONE);
        findViewById(R.id.fragment_select_activity_fab).setVisibility(View.VISIBLE);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        mSearchViewGroup.setVisibility(View.GONE);

        findViewById(R.id.small_container).setVisibility(View.VISIBLE);

    }

    @Override
    public void onSoftKeyboardShow() {
        // With the keyboard shown, the search bar is pinned to the left edge, ending at the clear
        // button, and the fab and small container are hidden. Whether content or results show is
        // left to afterFilter.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2,-1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.clear_button);

        View view = findViewById(R.id.fragment_select_activity_search_linear);
        view.setLayoutParams(layoutParams);

        findViewById(R.id.fragment_select_activity_fab).setVisibility(View.GONE);
        findViewById(R.id.clear_button).setVisibility(View.VISIBLE);

        findViewById(R.id.small_container).setVisibility(View.GONE);
    }
    /**
     * Set only once the service actually connects, so unbinding is skipped if the connection never
     * came up. Both the service callback and onDestroy read and reset it.
     */
    boolean isBounded = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            isBounded = true;
            CheckInsSyncServiceBinder binder = (CheckInsSyncServiceBinder) service;
            CheckInsSyncService mService = binder.getService();

            // Runs asynchronously; both view groups stay empty until it fires.
            mService.queryForLatestActivityPrioritiesAsynchronously(results -> {
                // Unchecked cast: the results are expected to be a SortedSet of ActivityPriority,
                // whose iteration order becomes the user list's order.
                SortedSet<ActivityPriority> resultObject = (SortedSet<ActivityPriority>) results;
                mUserSelectViewGroup.insertDataIntoLayout(fillUserList(resultObject, searchList), activityClick);
                mPopularViewGroup.insertDataIntoLayout(fillPopularList(searchList), activityClick);

                // The connection is released as soon as the data is in; resetting isBounded keeps
                // onDestroy from unbinding again.
                unbindService();
            });
        }
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * No-argument overload of Context.unbindService(ServiceConnection). The isBounded check makes
     * repeated calls harmless.
     */
    final void unbindService() {
        if (isBounded) {
            isBounded = false;
            unbindService(mConnection);

        }
    }


    @Override
    public void afterFilter(List<ActivityDefinition> activityList) {
        FilterableEditText editText = (FilterableEditText) findViewById(R.id.fragment_select_activity_edittext);
        // Content returns only when the filter found nothing and the text is empty. Typing "xyz"
        // with no match instead shows the results group with a zero-count header.
        if (activityList.isEmpty() && TextUtils.isEmpty(editText.getText())) {
            findViewById(R.id.content).setVisibility(View.VISIBLE);
            mSearchViewGroup.setVisibility(View.GONE);
        } else {
            findViewById(R.id.content).setVisibility(View.GONE);
            mSearchViewGroup.setVisibility(View.VISIBLE);
        }
        final int size = activityList.size();
        mSearchViewGroup.insertDataIntoLayout(activityList, activityClick);
        // The count serves both as the plural quantity and as the format argument.
        mSearchViewGroup.setHeaderText(getResources().getQuantityString(R.plurals.results, size, size));
    }

    @Override
    public void finish() {
        // Every finish call in this class passes through here, so each exit gets the fade
        // transition.
        super.finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void openParseDeepLinkActivity(ActivityDefinition activityDefinition){
        // If no Uri can be built, nothing happens and the screen stays open.
        Uri uri = DeepLinkUtils.newCheckInAddUri(activityDefinition);
        Intent intent;
        if (uri != null) {
            intent = getIntent();
            // An "addway" extra on the launching intent is carried over as a query parameter of
            // the deep link.
            if (intent != null && intent.hasExtra("addway")) {
                String addWay = intent.getStringExtra("addway");
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("addway", addWay);
                uri = builder.build();
            }
            ParseDeepLinkActivity.launchDeepLinkActivity(this, uri);
            finish();
        }
    }

    /**
     * Single entry point for shortcut buttons and list items alike.
     */
    private void onUserClickedOnActivity(ActivityDefinition activityDefinition){
        goTo(activityDefinition);
    }

    private void goTo(ActivityDefinition activityDefinition){

        // When an alert is needed, the deep link opens only from the dialog's button callback.
        // Otherwise it opens at once.
        if (KeyguardUtils.displayKeyguardAlert(activityDefinition)){
            KeyguardUtils.buildAlertDialog(this, (DialogInterface dialog, int which) -> openParseDeepLinkActivity(activityDefinition)).show();
        } else {
            openParseDeepLinkActivity(activityDefinition);
        }
    }

    /**
     * Launches this screen with the same fade animation that finish uses on exit.
     */
    public static void start(Activity context) {
        final Intent intent = new Intent(context, SelectActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

}
