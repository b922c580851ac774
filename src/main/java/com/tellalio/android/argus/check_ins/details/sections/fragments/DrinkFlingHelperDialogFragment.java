/*
 * Shows a dimmed, transparent full-screen overlay that loops a hint animation until the user taps
 * to dismiss it. The view fades in, slides up and fades out under the "fling up" text, then does
 * the same downwards under the "fling down" text, and this repeats. The strings are loaded in
 * onAttach, the loop starts in onViewCreated and it is cancelled in onDestroyView. Comparing
 * mAnimatorSet with the captured set is what stops the end listeners from continuing the loop once
 * it has been cancelled.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;

public class DrinkFlingHelperDialogFragment extends DialogFragment {
    public static final String TAG = DrinkFlingHelperDialogFragment.class.getSimpleName();

    private static final String ALPHA = "alpha";
    private static final String TRANSLATE_Y = "translationY";
    /**
     * Milliseconds; every duration and delay derives from it, for example the second part's delays
     * of 100, 1100 and 2100 ms.
     */
    private static final int BASE_DURATION = 1000;

    private View root;
    private TextView mTextView;
    private String flingUp;
    private String flingDown;
    private AnimatorSet mAnimatorSet;
    private AnimatorSet mSecondPartAnimator;


    public static void createAndShow(FragmentManager fm) {
        DrinkFlingHelperDialogFragment dialog = create();
        // Shown under TAG, so the fragment manager can find the dialog by that tag.
        dialog.show(fm);
    }

    public static DrinkFlingHelperDialogFragment create() {
        Bundle bundle = new Bundle();
        DrinkFlingHelperDialogFragment dialog = new DrinkFlingHelperDialogFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

    public void show(FragmentManager fm) {
        show(fm, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Tapping the dialog's own layout dismisses it; the view inflated in onCreateView
        // dismisses on a tap as well.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // A transparent window background with a dim amount of 0.5 leaves the activity visible
        // behind the overlay, half dimmed.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setDimAmount(0.5f);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drink_fling_helper, container, false);
        root = view.findViewById(R.id.fragment_drink_fling_helper_root);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mTextView = (TextView) view.findViewById(R.id.fragment_drink_fling_helper_textview);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here, before any view exists, because the animator listeners switch the text
        // between these two strings on each half of the loop.
        flingDown = activity.getString(R.string.fragment_drink_fling_down);
        flingUp = activity.getString(R.string.fragment_drink_fling_up);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        animate();
    }

    @Override
    public void onDestroyView() {
        // mAnimatorSet is cleared before cancel(). Cancelling fires onAnimationEnd, and that
        // listener then sees a mismatch and returns instead of starting the second part on a
        // destroyed view.
        AnimatorSet set = mAnimatorSet;
        mAnimatorSet = null;
        if (set != null) {
            set.cancel();
        }
        if (mSecondPartAnimator != null) {
            // Ending its children fires hideLayoutToBottom's end listener, which finds
            // mAnimatorSet null and does not restart the first set.
            mSecondPartAnimator.cancel();
            mSecondPartAnimator = null;
        }
        super.onDestroyView();
    }

    /**
     * Two animator sets run in a loop. The first fades the view in, moves it up 200px after 1000
     * ms and fades it out starting at 2000 ms, about 3000 ms in total. Its end starts the second
     * set, which repeats this moving down 200px, shifted by 100 ms. When hideLayoutToBottom ends,
     * the first set starts again. The loop is cancelled when the view is destroyed.
     */
    private void animate() {
        // Starts invisible, so the view does not flash at full opacity before showLayout begins.
        root.setAlpha(0f);
        final AnimatorSet animatorSet = new AnimatorSet();

        final ObjectAnimator showLayout = ObjectAnimator.ofFloat(root, ALPHA, 0f, 1f);
        showLayout.setDuration(BASE_DURATION);

        final ObjectAnimator translateLayoutToTop = ObjectAnimator.ofFloat(root, TRANSLATE_Y, 0f, -200f);
        translateLayoutToTop.setDuration(BASE_DURATION);
        translateLayoutToTop.setInterpolator(new DecelerateInterpolator(2.0f));
        translateLayoutToTop.setStartDelay(BASE_DURATION);
        final ObjectAnimator hideLayout = ObjectAnimator.ofFloat(root, ALPHA, 1f, 0f);
        hideLayout.setDuration(BASE_DURATION);
        hideLayout.setStartDelay(BASE_DURATION * 2);

        // Second part of animation
        final ObjectAnimator moveLayoutToMiddle = ObjectAnimator.ofFloat(root, TRANSLATE_Y, 0f, 0f);
        final ObjectAnimator showLayoutToBottom = ObjectAnimator.ofFloat(root, ALPHA, 0f, 1f);
        final ObjectAnimator translateLayoutToBottom = ObjectAnimator.ofFloat(root, TRANSLATE_Y, 0f, 200f);
        final ObjectAnimator hideLayoutToBottom = ObjectAnimator.ofFloat(root, ALPHA, 1f, 0f);

        moveLayoutToMiddle.setStartDelay(50);
        moveLayoutToMiddle.setDuration(50);
        showLayoutToBottom.setDuration(BASE_DURATION);
        // The shift is 1000 / 10 = 100 ms, which is after moveLayoutToMiddle finishes at 100 ms.
        showLayoutToBottom.setStartDelay(BASE_DURATION / 10);
        translateLayoutToBottom.setDuration(BASE_DURATION);
        translateLayoutToBottom.setInterpolator(new DecelerateInterpolator(2.0f));
        translateLayoutToBottom.setStartDelay(BASE_DURATION + BASE_DURATION / 10);
        hideLayoutToBottom.setDuration(BASE_DURATION);
        hideLayoutToBottom.setStartDelay(BASE_DURATION * 2 + BASE_DURATION / 10);

        animatorSet.playTogether(moveLayoutToMiddle, showLayout, translateLayoutToTop, hideLayout);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mTextView != null) {
                    mTextView.setText(flingUp);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A set that was cancelled or replaced no longer matches mAnimatorSet, so its end
                // does not start the second part.
                if (mAnimatorSet != animatorSet) {
                    return;
                }
                AnimatorSet secondPartAnimator = new AnimatorSet();
                // Kept in a field so onDestroyView can cancel it; a new set is built on each loop
                // while the child animators are reused.
                mSecondPartAnimator = secondPartAnimator;
                secondPartAnimator.playTogether(moveLayoutToMiddle, showLayoutToBottom, translateLayoutToBottom, hideLayoutToBottom);
                secondPartAnimator.start();
                if (mTextView != null) {
                    mTextView.setText(flingDown);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The restart hangs on hideLayoutToBottom because it ends last in the second set, at 2100
        // + 1000 = 3100 ms.
        hideLayoutToBottom.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimatorSet != animatorSet) {
                    return;
                }
                // Restarting the same set fires its onAnimationStart again, which switches the
                // text back to flingUp.
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Assigned before start() so that the identity checks in both listeners match this set.
        mAnimatorSet = animatorSet;
        animatorSet.start();
    }
}
