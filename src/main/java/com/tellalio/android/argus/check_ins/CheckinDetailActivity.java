/*
 * Opens the check-in details screen from anywhere through static start overloads. Each puts either
 * a parcelable list of check-ins or type, subtype, id and user strings into an Intent built on the
 * application context. On a fresh start, onCreate picks one of three CheckInDetailsFragment
 * factories from those extras. startActivityForResult records the check-in sent to an edit screen
 * in mEditedCheckIn, which survives recreation. onActivityResult then builds an updated CheckIn
 * from the returned data and passes it to the fragment as an ICheckInChangedListener.
 */
package com.tellalio.android.argus.check_ins;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The check-in details screen: hosts {@link CheckInDetailsFragment} for given check-ins, or for a
 * check-in given by type, id and owner (loaded by the fragment). It also takes the result of the
 * edit screens (request code {@link CompletionActivity#REQUEST_CODE}): the edited social data is
 * applied to the check-in, which is saved and shown again.
 */
public class CheckinDetailActivity extends AppCompatActivity {

    /**
     * Keys are prefixed with the class name so they cannot clash with extras that other screens
     * put on the same intent.
     */
    private static final String EXTRA_CHECK_INS = "CheckinDetailActivity:checkIns";
    private static final String EXTRA_TYPE = "CheckinDetailActivity:type";
    private static final String EXTRA_SUBTYPE = "CheckinDetailActivity:subtype";
    private static final String EXTRA_CHECK_IN_ID = "CheckinDetailActivity:checkInId";
    private static final String EXTRA_USER_ID = "CheckinDetailActivity:userId";
    private static final String EXTRA_IHR_SETUP = "CheckinDetailActivity:ihrSetup";
    /**
     * Lets an edit result still be applied if this activity was recreated while the edit screen
     * was open.
     */
    private static final String SAVED_EDITED_CHECK_IN = "CheckinDetailActivity:editedCheckIn";
    /**
     * Lets onActivityResult find the fragment again, including after the fragment manager restored
     * it.
     */
    private static final String FRAGMENT_TAG = "CheckInDetailsFragment";

    /** The check-in handed to an edit screen, to apply its result to. */
    private ICheckIn mEditedCheckIn;

    public static void start(@NonNull final ICheckIn checkIn) {
        start(checkIn, null);
    }

    public static void start(@NonNull final ICheckIn checkIn, @Nullable final String ihrSetupMarker) {
        // The single check-in is wrapped in an ArrayList because putParcelableArrayListExtra
        // accepts only that type.
        final Intent intent = newIntent(new ArrayList<>(Collections.singletonList(checkIn)));
        intent.putExtra(EXTRA_IHR_SETUP, ihrSetupMarker);
        startFromApplication(intent);
    }

    public static void start(@NonNull final List<ICheckIn> checkIns) {
        startFromApplication(newIntent(new ArrayList<>(checkIns)));
    }

    /**
     * Opens the check-in of that id (and owner) with activity options from the caller.
     */
    public static void start(@NonNull final Context context, final String type, final String subtype,
                             final String checkInId, final String userId, @Nullable final Bundle options) {
        final Intent intent = newIntent(type, subtype, checkInId, userId, null);
        // Starting from a non-activity context needs NEW_TASK; from an activity, the launch stays
        // in the caller's task with the given options.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, options);
    }

    /**
     * The id is passed as given. An empty string is not null, so onCreate still takes the by-id
     * path.
     */
    public static void start(final String type, final String subtype, final String checkInId, final String userId) {
        startFromApplication(newIntent(type, subtype, checkInId, userId, null));
    }

    /**
     * Opens the latest check-in of that type of the user; an empty check-in id is the same as
     * none.
     */
    public static void start(final String type, final String subtype, final String userId, final String checkInId, final String ihrSetupMarker) {
        // Here userId comes before checkInId, unlike the four-string overload. Turning empty into
        // null makes onCreate take the id-less factory.
        startFromApplication(newIntent(type, subtype, TextUtils.isEmpty(checkInId) ? null : checkInId, userId,
                TextUtils.isEmpty(ihrSetupMarker) ? null : ihrSetupMarker));
    }

    private static Intent newIntent(final ArrayList<ICheckIn> checkIns) {
        // Built on the application context so callers need no Activity; startFromApplication adds
        // NEW_TASK for that reason.
        final Intent intent = new Intent(ApplicationContextProvider.getApplicationContext(), CheckinDetailActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_CHECK_INS, checkIns);
        return intent;
    }

    private static Intent newIntent(final String type, final String subtype, final String checkInId, final String userId, final String ihrSetupMarker) {
        final Intent intent = new Intent(ApplicationContextProvider.getApplicationContext(), CheckinDetailActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_SUBTYPE, subtype);
        intent.putExtra(EXTRA_CHECK_IN_ID, checkInId);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_IHR_SETUP, ihrSetupMarker);
        return intent;
    }

    private static void startFromApplication(final Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationContextProvider.getApplicationContext().startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment under its tag; adding it again
        // would duplicate it, so only mEditedCheckIn is restored.
        if (savedInstanceState != null) {
            mEditedCheckIn = savedInstanceState.getParcelable(SAVED_EDITED_CHECK_IN);
        } else {
            final Intent intent = getIntent();
            final ArrayList<ICheckIn> checkIns = intent.getParcelableArrayListExtra(EXTRA_CHECK_INS);
            final String ihrSetupMarker = intent.getStringExtra(EXTRA_IHR_SETUP);
            final CheckInDetailsFragment fragment;
            // A list takes priority over the string extras. With neither a list nor an id, the
            // id-less factory gets type, subtype and user, any of which may be null.
            if (checkIns != null) {
                fragment = CheckInDetailsFragment.newInstance(checkIns, ihrSetupMarker);
            } else if (intent.getStringExtra(EXTRA_CHECK_IN_ID) != null) {
                fragment = CheckInDetailsFragment.newInstanceFrom(intent.getStringExtra(EXTRA_TYPE), intent.getStringExtra(EXTRA_SUBTYPE),
                        intent.getStringExtra(EXTRA_CHECK_IN_ID), intent.getStringExtra(EXTRA_USER_ID), ihrSetupMarker);
            } else {
                fragment = CheckInDetailsFragment.newInstanceFrom(intent.getStringExtra(EXTRA_TYPE), intent.getStringExtra(EXTRA_SUBTYPE),
                        intent.getStringExtra(EXTRA_USER_ID), ihrSetupMarker);
            }
            // The fragment fills android.R.id.content; the activity sets no layout of its own.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_EDITED_CHECK_IN, mEditedCheckIn);
    }

    /**
     * Remembers the check-in handed to an edit screen (its "CHECK IN" extra).
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, @Nullable final Bundle options) {
        // Only this request code with an ICheckIn under "CHECK IN" updates mEditedCheckIn; any
        // other launch leaves it as it was.
        if (requestCode == CompletionActivity.REQUEST_CODE && intent.getParcelableExtra("CHECK IN") instanceof ICheckIn) {
            mEditedCheckIn = intent.getParcelableExtra("CHECK IN");
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results skip this block, and mEditedCheckIn then stays set until
        // the next edit overwrites it.
        if (requestCode == CompletionActivity.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            // "CHECK_INS" and "CHECKIN_SOCIAL_DATA_KEY" must match the keys the edit screens put
            // in their result.
            final ArrayList<ICheckIn> saved = data.getParcelableArrayListExtra("CHECK_INS");
            final CheckInSocialDataBundle socialData = data.getParcelableExtra("CHECKIN_SOCIAL_DATA_KEY");
            CheckIn edited = null;
            // A returned list wins over social data, and only its first check-in is used.
            if (saved != null && !saved.isEmpty()) {
                // Already saved by the body weight screen.
                edited = copy(saved.get(0));
            } else if (mEditedCheckIn != null && socialData != null) {
                // Unlike the saved branch, this copy gets the returned social data and a version
                // one higher, for example 3 becomes 4.
                edited = copy(mEditedCheckIn);
                socialData.addCheckInSocialData(edited);
                edited.setVersion(edited.getVersion() + 1);
            }
            // If the fragment is missing or is not a listener, the edit is dropped without notice.
            if (edited != null && fragment instanceof ICheckInChangedListener) {
                // Saves it through the sync service and shows it.
                ((ICheckInChangedListener) fragment).onUpdateCheckIn(edited);
            }
            // Cleared so a later result without its own edit launch cannot reuse this check-in.
            mEditedCheckIn = null;
        }
    }

    /**
     * Buys a premium product chosen in an upsell dialog of a section: the dialog closes and the
     * purchase screen opens for that product (the general one for an empty id).
     */
    public void purchaseProduct(final String productId, @Nullable final Dialog dialog) {
        // Dismissed only while showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (!TextUtils.isEmpty(productId)) {
            final Bundle extras = new Bundle();
            extras.putString(PremiumPurchaseActivity.BUY_PRODUCT_IDENTIFIER, productId);
            PremiumPurchaseActivity.start(this, extras);
        } else {
            PremiumPurchaseActivity.start(this);
        }
    }

    /**
     * Builds a concrete CheckIn from any ICheckIn's primary and secondary values, so setVersion
     * and the listener get a CheckIn.
     */
    private static CheckIn copy(final ICheckIn checkIn) {
        return new CheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues());
    }
}
