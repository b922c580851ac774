/*
 * Custom FrameLayout that draws a floating action button and fans its option items out over a
 * quarter circle. It holds a FloatingActionMenuPresenter and forwards fab taps, option taps and
 * background taps to it. The presenter then calls back to animate the fab, the background fade and
 * the item positions. Item views come from createViewForMenuItems. They are appended to the
 * background container and tracked in holders, in order, for later animation. Detaching destroys
 * the presenter and clears holders. Reattaching builds a new presenter, which starts out closed.
 */
package com.tellalio.android.argus.fab;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.viewpagerindicator.UiUtils;
import com.tellalio.android.argus.view.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenuView extends FrameLayout implements FloatingActionMenuContract.View {

    /**
     * Milliseconds, shared by every animation in this view.
     */
    public static final int DURATION = 300;

    private static final String TAG = "FAMW";
    /**
     * Radius of the quarter circle in dp; it is converted to pixels before use.
     */
    private static final int MENU_WIDTH_DP = 250;

    private FloatingActionMenuContract.Presenter presenter;

    private Interpolator accelerateDecelerate = new AccelerateDecelerateInterpolator();

    /**
     * One holder per option, in creation order with itemNo 1..n; cleared on detach.
     */
    private List<FabMenuViewHolder> holders = new ArrayList<>();

    @BindView(R.id.fab_menu_bg) protected ViewGroup fabMenuBackground;
    @BindView(R.id.fab) protected FloatingActionButton fab;

    /**
     * Attached to the background only while the menu is open, so a tap outside the items closes
     * it.
     */
    private OnClickListener dismissListener = v -> {
        presenter.onClose();
    };

    public FloatingActionMenuView(@NonNull Context context) {
        super(context);

        init();
    }

    public FloatingActionMenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingActionMenuView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors run this, so the presenter exists before the view is attached.
     * onAttachedToWindow only recreates it after a detach has cleared it.
     */
    private void init() {
        inflate(getContext(), R.layout.view_floating_action_menu, this);
        ButterKnife.bind(this);

        presenter = new FloatingActionMenuPresenter(this);
        presenter.onCreate();

        fab.setOnClickListener(v -> presenter.onToggled());
    }

    @Override
    public void setBackgroundVisible(final boolean show) {
        // On show, the background becomes visible at the start so the fade-in can be seen. On
        // hide, it becomes INVISIBLE only at the end, so the fade-out stays visible until done.
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    fabMenuBackground.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    fabMenuBackground.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
        if (show) {
            fabMenuBackground.animate()
                    .alpha(1)
                    .setDuration(DURATION)
                    .setListener(listener)
                    .setInterpolator(accelerateDecelerate);
        } else {
            fabMenuBackground.animate()
                    .alpha(0)
                    .setDuration(DURATION)
                    .setListener(listener)
                    .setInterpolator(accelerateDecelerate);
        }
    }

    @Override
    public void showMainButtonOpenAnimation() {
        // rotationBy is relative to the current angle, so the fab returns to its start angle only
        // if open and close calls alternate.
        fab.animate()
           .rotationBy(45)
           .setDuration(DURATION)
           .setInterpolator(accelerateDecelerate);
    }


    @Override
    public void showMainButtonClosedAnimation() {
        fab.animate()
           .rotationBy(-45)
           .setDuration(DURATION)
           .setInterpolator(accelerateDecelerate);
    }

    @Override
    public void showOptionButtonsVisible(boolean visible) {
        float radius = UiUtils.px(getContext(), MENU_WIDTH_DP);

        setupMenuItemsAnimation(visible, radius);

        // With the menu hidden, the background neither dismisses nor takes clicks.
        fabMenuBackground.setOnClickListener(visible ? dismissListener : null);
        fabMenuBackground.setClickable(visible);
    }

    private void setupMenuItemsAnimation(boolean visible, float radius) {
        for (FabMenuViewHolder wrapper : holders) {
            if (visible) {
                int itemNo = wrapper.itemNo;
                int total = holders.size();

                // Integer division happens before the float assignment: with 3 items the angles
                // are 0, 45, 90, and with 4 items 0, 30, 60, 90 rather than 0, 30, 60, 90 exactly.
                // A single item is placed at 0 degrees.
                float alpha = total > 1 ? (90 * (itemNo - 1)) / (total - 1) : 0; // spread items over a quarter circle, 0 to 90 degrees
                // The cosine gives the horizontal offset and the sine the vertical one. Both are
                // negated so items move left and up from the bottom-right anchor. At alpha 0 an
                // item moves left by the full radius; at 90 it moves straight up. With 5 items the
                // truncated angles are 0, 22, 45, 67, 90.
                double xp = Math.cos(Math.toRadians(alpha)) * radius;
                double yp = Math.sin(Math.toRadians(alpha)) * radius;

                wrapper.view.setVisibility(VISIBLE);

                // animate() returns the view's single ViewPropertyAnimator, so this call and the
                // next run together as one movement.
                wrapper.view.animate().translationX(-(float) xp)
                                      .setDuration(DURATION)
                                      .setInterpolator(accelerateDecelerate);
                wrapper.view.animate().translationY(-(float) yp)
                                      .setDuration(DURATION)
                                      .setInterpolator(accelerateDecelerate);

            } else {
                // Hiding moves each item back onto the shared bottom-right anchor. The items are
                // not made invisible here; they fade with their parent background.
                wrapper.view.animate().translationX(0f)
                      .setDuration(DURATION)
                      .setInterpolator(accelerateDecelerate);
                wrapper.view.animate().translationY(0f)
                      .setDuration(DURATION)
                      .setInterpolator(accelerateDecelerate);
            }
        }
    }

    @Override
    public void createViewForMenuItems(final List<FabOptionMenuItem> menuItems) {
        // Pre-incremented below, so the first holder gets itemNo 1, which the angle formula
        // expects.
        int i = 0;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (FabOptionMenuItem item : menuItems) {
            // Passing this as parent without attaching gives the inflated view proper layout
            // params. The view is then added to the background container instead.
            View view = inflater.inflate(R.layout.item_floating_action_menu, this, false);
            FabMenuViewHolder holder = new FabMenuViewHolder(view, ++i);

            // The option's icon key is turned into the text that the custom-font view draws as a
            // glyph.
            holder.fabIcon.setText(ArgusIconMap.getInstance().get(item.icon));
            holder.fabText.setText(getContext().getString(item.text));
            holder.itemBackground.setBackgroundColor(ContextCompat.getColor(getContext(), item.backgroundColor));

            // Only the icon is clickable; the presenter closes the menu and then runs the option's
            // action.
            holder.fabIcon.setOnClickListener(v -> presenter.onOptionItemClicked(item));

            // Every item sits at the bottom-right corner, so the translations in
            // setupMenuItemsAnimation fan out from that one point.
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT,
                                                   Gravity.BOTTOM | Gravity.RIGHT);

            view.setLayoutParams(params);

            // As children of the background, the items share its alpha fade and its INVISIBLE
            // state.
            fabMenuBackground.addView(view);
            holders.add(holder);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A presenter is null here only after an earlier detach. The new one starts closed,
        // whatever the view showed before.
        if (presenter == null) {
            presenter = new FloatingActionMenuPresenter(this);
            presenter.onCreate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }

        // Later show or hide calls animate nothing until createViewForMenuItems runs again.
        holders.clear();
    }
}
