/*
 * Hosts CompletionFragment and runs in one of two modes chosen by how it was started. Started with
 * a check in, it hands that check in's social data to the fragment and, when the fragment reports
 * success, returns the chosen data to the caller as its result. Started with a type and subtype,
 * it gives the fragment a bundle built without a check in and, on success, builds a new CheckIn
 * from them and inserts it through CheckInsSyncService. The mode fields are restored from saved
 * state on recreation, and keyguard window flags are added on attach and cleared on detach.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.WindowUtils;

/**
 * Activity which display check in social data.
 */
public class CompletionActivity extends AppCompatActivity implements
        CompletionFragment.CompletionFragmentResultListener
{

    /**
     * Keys shared by the launch extras and the saved state, so parseIntentData reads both sources
     * the same way.
     */
    private static final String PARAM_CHECK_IN_TYPE = "TYPE";
    private static final String PARAM_CHECK_IN_SUBTYPE = "SUBTYPE";

    public static final int REQUEST_CODE = 2214;

    private String mCheckInType;
    private String mCheckInSubtype;
    private ICheckIn mCheckIn;
    private CheckInSocialDataBundle mCheckInSocialDataBundle;

    /**
     * Starts this activity for result with the given check in in its extras.
     *
     * @param checkIn check in to send to this activity.
     */
    public static void startActivityForResult(Activity from, ICheckIn checkIn)
    {
        Intent i = new Intent(from, CompletionActivity.class);
        // "CHECK IN" is the same key that onSaveInstanceState and parseIntentData use for the
        // check in.
        i.putExtra("CHECK IN", checkIn);
        from.startActivityForResult(i, CompletionActivity.REQUEST_CODE);
    }

    /**
     * Starts activity and then create check in based on params
     *
     * @param type    check in type
     * @param subType check in subtype
     */
    public static void startAndCreateCheckIn(String type, String subType)
    {
        Context applicationContext = ApplicationContextProvider.getApplicationContext();
        Intent i = new Intent(applicationContext, CompletionActivity.class);
        i.putExtra(PARAM_CHECK_IN_TYPE, type);
        i.putExtra(PARAM_CHECK_IN_SUBTYPE, subType);
        // Starting from the application context rather than an Activity needs a new task, and no
        // result can come back to a caller this way.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // Must run before the fragment is created, since newInstance takes the bundle, type and
        // subtype set here.
        parseIntentData(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        CompletionFragment friendFinderFragment = (CompletionFragment) fm.findFragmentByTag(CompletionFragment.TAG);

        // After recreation the fragment manager already holds the fragment under its tag, so a new
        // one is added only on first creation and the bundle built on recreation goes unused.
        if (friendFinderFragment == null)
        {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.activity_with_fragment_container,
                    CompletionFragment.newInstance(mCheckInSocialDataBundle, getType(), getSubType()), CompletionFragment.TAG);
            ft.commit();
        }
        findViewById(R.id.main_menu_toolbar).setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(PARAM_CHECK_IN_TYPE, mCheckInType);
        outState.putString(PARAM_CHECK_IN_SUBTYPE, mCheckInSubtype);
        outState.putParcelable("CHECK IN", mCheckIn);
    }

    /**
     * Gets info from intent or savedInstanceState.
     */
    private void parseIntentData(Bundle savedInstanceState)
    {
        // Saved state wins over the launch extras; since onSaveInstanceState writes the same keys,
        // a recreated activity keeps the mode it was launched in.
        Bundle args = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
        if (args != null)
        {
            // Either key being non-null selects the create mode, with a bundle built without a
            // check in.
            if (args.getString(PARAM_CHECK_IN_TYPE) != null || args.getString(PARAM_CHECK_IN_SUBTYPE) != null)
            {
                mCheckInType = args.getString(PARAM_CHECK_IN_TYPE, null);
                mCheckInSubtype = args.getString(PARAM_CHECK_IN_SUBTYPE, null);
                mCheckInSocialDataBundle = new CheckInSocialDataBundle();
            }

            // Checked after the type branch, so when both are present the check in's bundle
            // replaces the one just made.
            if (args.getParcelable("CHECK IN") != null)
            {
                mCheckIn = args.getParcelable("CHECK IN");
                mCheckInSocialDataBundle = new CheckInSocialDataBundle(mCheckIn);
            }
        }
    }

    /**
     * Gets type from check in or pass one by intent.
     *
     * @return type of check in.
     */
    @Nullable
    private String getType()
    {
        // A check in, when present, decides the type over the value passed by intent.
        return (mCheckIn == null) ? mCheckInType : mCheckIn.getType();
    }

    /**
     * Gets subtype from check in or pass one by intent.
     *
     * @return subtype of check in.
     */
    @Nullable
    private String getSubType()
    {
        return (mCheckIn == null) ? mCheckInSubtype : mCheckIn.getSubtype();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // isKeyguardLocked and isKeyguardSecure need API 16, so older versions always get the
        // flags.
        if (keyguardManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // With a locked secure lock screen, only an error toast is shown and the flags are not
            // added.
            if (keyguardManager.isKeyguardLocked() && keyguardManager.isKeyguardSecure())
            {
                ToastUtils.makeErrorToast(getApplicationContext(), getString(R.string.toast_access_denied_lockscreen_enabled), Toast.LENGTH_LONG).show();
            } else
            {
                WindowUtils.addKeyguardFlags(getWindow());
            }
        } else
        {
            WindowUtils.addKeyguardFlags(getWindow());
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Undoes the flags added in onAttachedToWindow.
        WindowUtils.clearKeyguardFlags(getWindow());
        super.onDetachedFromWindow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super is not called, so the fragment receives the result only through this direct
        // forward.
        CompletionFragment friendFinderFragment = (CompletionFragment) getSupportFragmentManager().findFragmentByTag(CompletionFragment.TAG);
        if (friendFinderFragment != null)
        {
            friendFinderFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCompletionFragmentSuccess(CheckInSocialDataBundle checkInSocialDataBundle)
    {
        // Both fields are null when started with a check in or with no extras, and then the data
        // goes back as the result; otherwise a new check in is created, even if a check in was
        // also passed.
        if (mCheckInSubtype == null && mCheckInType == null)
        {
            returnFragmentDataToActivity(checkInSocialDataBundle);
        } else
        {
            createAndAddCheckIn(checkInSocialDataBundle);
        }
    }

    /**
     * Returns result and finishes activity.
     *
     * @param checkInSocialDataBundle social data chosen by user.
     */
    private void returnFragmentDataToActivity(CheckInSocialDataBundle checkInSocialDataBundle)
    {
        Intent data = new Intent();
        // The caller reads the bundle under this key from the result intent.
        data.putExtra("CHECKIN_SOCIAL_DATA_KEY", checkInSocialDataBundle);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Creates check in and then add social data to it.
     *
     * @param checkInSocialDataBundle social data chosen by user.
     */
    private void createAndAddCheckIn(CheckInSocialDataBundle checkInSocialDataBundle)
    {
        CheckIn checkIn = new CheckIn(mCheckInType, mCheckInSubtype);
        // The chosen social data is applied to the new check in before it is inserted.
        checkInSocialDataBundle.addCheckInSocialData(checkIn);
        //Insert the new check in with its type and subtype
        CheckInsSyncService.insertCheckin(this, checkIn);
        // Finishes without setResult, since this mode is started with no caller waiting for a
        // result.
        finish();
    }

    public ICheckIn getCheckIn()
    {
        return mCheckIn;
    }
}
