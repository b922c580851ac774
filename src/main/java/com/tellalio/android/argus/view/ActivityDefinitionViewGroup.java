/*
 * Shows a list of activity definitions as buttons laid out two per row under a header. Each
 * constructor inflates the element layout into this view and looks up the header, its text view
 * and the row container. insertDataIntoLayout then clears the container and, for a non-empty list,
 * builds one horizontal row per pair of definitions using the private holder class. The holder
 * inflates each button, fills its title, icon and tinted background from the definition, and tags
 * the button with that definition so a shared click listener can read it back.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ViewUtils;

import java.util.List;
import java.util.Locale;

public class ActivityDefinitionViewGroup extends LinearLayout {

    /**
     * Caps how many definitions are laid out. The loop stops at index 1000 and steps by two, so at
     * most 1000 items in 500 rows appear and any later items are not shown.
     */
    private static final int LIST_SIZE = 1000;

    private LinearLayout container;
    private TextView headerTextView;
    private View header;
    private TintDrawableHelper tintDrawableHelper;

    public ActivityDefinitionViewGroup(Context context) {
        super(context);
        init(context);
    }

    public ActivityDefinitionViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActivityDefinitionViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ActivityDefinitionViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * insertDataIntoLayout makes the header visible again for a non-empty list, so a hidden header
     * must be hidden again after each insert.
     */
    public void setHeaderVisibility(int visibility) {
        header.setVisibility(visibility);
    }

    /**
     * Inflating with attachToRoot true places the layout's views under this view so the lookups
     * below can find them. Every other method uses these fields, so this must run first.
     */
    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.activity_definition_list_element, this, true);
        tintDrawableHelper = new TintDrawableHelper(getContext());
        header = findViewById(R.id.activity_definition_list_element_header);
        container = (LinearLayout)findViewById(R.id.activity_definition_list_element_container);
        headerTextView = (TextView) header.findViewById(R.id.activity_definition_list_element_textview);
    }

    /**
     * Walks the list in steps of two. Each row gets item i on the left, with a right margin as the
     * gap, and item i+1 on the right only if it exists. For five items the rows hold 0 and 1, 2
     * and 3, and 4 alone. The row's weight sum stays 2 even when it holds one button.
     */
    private void initLinearLayout(List<ActivityDefinition> activityDefinitions, View.OnClickListener viewListeners) {
        int marginRight = getResources().getDimensionPixelSize(R.dimen.select_activity_button_margin_right);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        for (int i = 0; i < LIST_SIZE && i < activityDefinitions.size(); i += 2) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setWeightSum(2);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            ViewUtils.setWeightToViewHorizontal(layout, 1);

            ActivityDefinition leftActivityDefinition = activityDefinitions.get(i);
            ActivityHolder activityHolderLeft = new ActivityHolder(layoutInflater);
            activityHolderLeft.set(tintDrawableHelper, leftActivityDefinition);
            activityHolderLeft.setMargin(0, 0, marginRight, 0);
            activityHolderLeft.setOnClickListener(viewListeners);
            layout.addView(activityHolderLeft.getView());

            if (activityDefinitions.size() > i + 1) {
                ActivityDefinition rightActivityDefinition = activityDefinitions.get(i + 1);
                ActivityHolder activityHolderRight = new ActivityHolder(layoutInflater);
                activityHolderRight.set(tintDrawableHelper, rightActivityDefinition);
                activityHolderRight.setMargin(0, 0, 0, 0);
                activityHolderRight.setOnClickListener(viewListeners);
                layout.addView(activityHolderRight.getView());
            }
            container.addView(layout);
        }
    }

    /**
     * Rebuilds the container with the given activity definitions, two per row.
     * @param activityDefinitions
     */
    public void insertDataIntoLayout(List<ActivityDefinition> activityDefinitions, View.OnClickListener viewListeners) {
        // Clearing first makes each call a full rebuild, so repeated calls do not stack rows. An
        // empty list hides only the container, and the header keeps whatever visibility it had.
        container.removeAllViews();
        if (activityDefinitions.isEmpty()) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            header.setVisibility(View.VISIBLE);
            initLinearLayout(activityDefinitions, viewListeners);
        }
    }

    public void setHeaderText(CharSequence charSequence) {
        headerTextView.setText(charSequence);
    }

    /**
     * Wraps one button inflated without a parent, so the caller must add getView() to a layout.
     * set fills in the button's content, and setOnClickListener wires it up.
     */
    private static class ActivityHolder {

        private TextView textView;
        private FrameLayout root;
        private CenteredCustomFontView icon;
        private View backgroundView;

        public ActivityHolder(LayoutInflater layoutInflater) {
            root = (FrameLayout) layoutInflater.inflate(R.layout.listview_activity_element, null, false);
            ViewUtils.setWeightToViewVertical(root, 1);
            backgroundView = root.findViewById(R.id.container_button_background);
            textView = (TextView) root.findViewById(R.id.listview_activity_element_textview);
            icon = (CenteredCustomFontView) root.findViewById(R.id.listview_activity_element_icon);
        }

        public void set(TintDrawableHelper tintDrawableHelper, ActivityDefinition activityDefinition) {
            // The title is lowercased with the device locale before being passed to capitalise.
            textView.setText(TextUtils.capitalise(activityDefinition.getTitle().toLowerCase(Locale.getDefault())));
            icon.setText(ArgusIconMap.getInstance().get(activityDefinition.getIcon()).toString());

            int normalColor = activityDefinition.getIconColor();
            // The pressed colour is the icon colour darkened with a factor of 0.2. The normal
            // colour fills the first two colour arguments.
            int activeColor = ColorUtils.darkerColor(normalColor, 0.2f);

            Drawable backgroundDrawable = tintDrawableHelper.getControlDrawable(normalColor, normalColor, activeColor, R.drawable.button_mtrl_am_small_alpha);
            ViewUtils.setBackground(backgroundView, backgroundDrawable);
            // Tagging the root with its definition lets one shared listener tell which definition
            // was clicked from the view it receives.
            root.setTag(activityDefinition);
        }

        public View getView() {
            return root;
        }

        /**
         * A null listener leaves the button disabled and not clickable. A non-null one enables it.
         */
        public void setOnClickListener(View.OnClickListener clickListener) {
            root.setEnabled(clickListener != null);
            root.setClickable(clickListener != null);
            root.setOnClickListener(clickListener);
        }

        public void setMargin(int left, int top, int right, int bottom) {
            ViewUtils.setMarginToView(root, left, top, right, bottom);
        }
    }

}
