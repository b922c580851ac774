/*
 * Opens a screen that hosts a LikesAndCommentsDetailsFragment for one item. The static starters
 * pack the endpoint, item id, type, subtype and originating user id into string-keyed extras.
 * onCreate reads the same keys back and hands them to the fragment's factory, so a key renamed on
 * one side must be renamed on the other. When no caller context is given, the application context
 * starts the activity, which is why those paths add FLAG_ACTIVITY_NEW_TASK.
 */
package com.tellalio.android.argus.check_ins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;

public class LikesAndCommentsDetailsActivity extends AppCompatActivity {

    /**
     * Shortcut for check-ins: the endpoint is always CHECK_IN, the other extras come from the
     * check-in itself, and the launch always uses the application context.
     */
    public static void startFromCheckInDetails(ICheckIn checkIn) {
        final Context context = ApplicationContextProvider.getApplicationContext();
        final Intent intent = new Intent(context, LikesAndCommentsDetailsActivity.class);
        intent.putExtra("ITEM_ENDPOINT", EndPointType.CHECK_IN);
        intent.putExtra("ITEM_ID", checkIn.getId());
        intent.putExtra("ITEM_TYPE", checkIn.getType());
        intent.putExtra("ITEM_SUBTYPE", checkIn.getSubtype());
        intent.putExtra("FROM_USER_ID", checkIn.getUserId());
        // Android rejects startActivity from a non-activity context unless the intent asks for a
        // new task, so this flag is required here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startFromEndPoint(EndPointType endPoint,
                                         String itemId, String itemType, String itemSubtype,
                                         @NonNull String fromUserId) {
        // Passing a null context and null options sends the call down the application-context
        // branch of the overload below.
        startFromEndPoint(endPoint, itemId, itemType, itemSubtype, fromUserId, null, null);
    }

    public static void startFromEndPoint(EndPointType endPoint,
                                         String itemId, String itemType, String itemSubtype,
                                         @NonNull String fromUserId, Context contextToStartActivity, @Nullable Bundle options) {
        final Context context;
        // A caller context, when given, is used both to build the intent and to launch it.
        if (contextToStartActivity != null) {
            context = contextToStartActivity;
        } else {
            context = ApplicationContextProvider.getApplicationContext();
        }
        final Intent intent = new Intent(context, LikesAndCommentsDetailsActivity.class);
        intent.putExtra("ITEM_ENDPOINT", endPoint);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("ITEM_TYPE", itemType);
        intent.putExtra("ITEM_SUBTYPE", itemSubtype);
        intent.putExtra("FROM_USER_ID", fromUserId);
        // Options are only forwarded on the caller-context branch; on the application-context
        // branch they are dropped.
        if (contextToStartActivity == null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            ContextUtils.startActivity(contextToStartActivity, intent, options);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment into the
        // container, so looking it up first avoids stacking a second copy on top.
        LikesAndCommentsDetailsFragment fragment = (LikesAndCommentsDetailsFragment) fragmentManager.findFragmentById(R.id.activity_with_fragment_container);
        if (fragment == null) {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            String itemId = getIntent().getStringExtra("ITEM_ID");
            String fromUserId = getIntent().getStringExtra("FROM_USER_ID");
            String itemType = getIntent().getStringExtra("ITEM_TYPE");
            String itemSubtype = getIntent().getStringExtra("ITEM_SUBTYPE");
            // The endpoint was stored as a Serializable enum extra, so it comes back through
            // getSerializableExtra and a cast; the other four extras are plain strings.
            EndPointType endPoint = (EndPointType) getIntent().getSerializableExtra("ITEM_ENDPOINT");
            fragment = LikesAndCommentsDetailsFragment.newInstance(endPoint,
                    itemId, itemType, itemSubtype, fromUserId);
            fragmentTransaction.replace(R.id.activity_with_fragment_container, fragment);
            // Unlike commit, this does not throw if the activity state was already saved, at the
            // cost that the transaction may be lost in that case.
            fragmentTransaction.commitAllowingStateLoss();
        }
        // The shared activity_with_fragment layout contains the main menu toolbar, which this
        // screen hides.
        findViewById(R.id.main_menu_toolbar).setVisibility(View.GONE);
    }
}
