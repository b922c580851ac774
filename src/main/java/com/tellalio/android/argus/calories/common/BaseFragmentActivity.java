/*
 * Base activity that shows one fragment at a time in R.id.activity_with_fragment_container and
 * remembers the last BaseFragment pushed. push(Fragment, boolean) replaces the container content
 * and can add the change to the back stack under TAG; push(Fragment) first pops every entry with
 * that tag, so the new fragment starts a fresh stack. getActiveFragment returns the remembered
 * fragment while it is still attached and not being removed, and otherwise scans the fragment
 * manager for a visible BaseFragment.
 */
package com.tellalio.android.argus.calories.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.tellalio.android.argus.R;

import java.util.List;

/**
 * A simple superclass that is used to host fragments by the application.
 * This one has some basic infrastructure for the fragments to be put easily in the
 * back stack.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    private static final String TAG = BaseFragmentActivity.class.getSimpleName();


    private BaseFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a process-wide flag that lets the support library load vector drawables from
        // resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    public void push(Fragment newFragment, boolean addToBackStack) {
        // Nothing is committed once the activity is finishing, and the active fragment stays as it
        // was.
        if (isFinishing()) return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.activity_with_fragment_container, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack) {
            ft.addToBackStack(TAG);
        }
        // Allowing state loss lets a push happen after the state was saved, for example from a
        // late callback, at the cost that such a change may not come back after the activity is
        // recreated.
        ft.commitAllowingStateLoss();
        // Plain Fragments are shown but not tracked, so getActiveFragment then falls back to
        // scanning for a visible BaseFragment.
        if (newFragment instanceof BaseFragment) {
            setActiveFragment((BaseFragment) newFragment);
        }
    }

    public void push(Fragment newFragment) {
        // Every entry this class adds carries TAG, so popping by TAG inclusively clears all of
        // them and back then leaves the activity instead of going to an earlier fragment.
        getSupportFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        push(newFragment, false /*addToBackStack*/);
    }

    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    public BaseFragment getActiveFragment() {
        // May return null when no tracked fragment is usable and no BaseFragment is visible.
        return (currentFragment == null || currentFragment.isDetached() || currentFragment.isRemoving()) ? getVisibleFragment() : currentFragment;
    }

    public synchronized void setActiveFragment(BaseFragment fragment) {
        currentFragment = fragment;
    }

    private BaseFragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> allFragments = fragmentManager.getFragments();
        if (allFragments != null) {
            // Returns the first visible BaseFragment in the fragment manager's list order, and
            // null if the list is null or holds none.
            for (Fragment fragment : allFragments) {
                if (fragment instanceof BaseFragment && fragment.isVisible()) {
                    return (BaseFragment) fragment;
                }
            }
        }
        return null;
    }
}
