/*
 * Renders a list of tag elements as inflated tag views inside a container, rebuilding the
 * container on every call. The two colors are kept on the presenter and read only while views are
 * being built, so the setters must be called before updateTagsInViewGroup to take effect; views
 * already shown keep their old colors. Each new view is first themed (colors, reduced icon size,
 * two-line ellipsized text) and then filled with its text and an icon glyph looked up by name.
 */
package com.tellalio.android.argus.check_ins.details.sections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagElement;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.CenteredCustomFontViewWithText;

import java.util.List;

import junit.framework.Assert;

/**
 * Presents tags.
 *
 */
public class TagPresenter {

    /**
     * The root of this layout must be a CenteredCustomFontViewWithText, because the inflated view
     * is cast to that type and any other root throws ClassCastException.
     */
    private final static int LAYOUT_ID = R.layout.fragment_tag_element;

    private final Context mContext;

    /**
     * Both colors start as white until a setter replaces them.
     */
    @ColorInt
    private int tagTextColor = Color.WHITE;

    @ColorInt
    private int tagOvalAndIconColor = Color.WHITE;

    /**
     * Creates an instance of a class.
     *
     * @param context application/activity context
     *
     */
    public TagPresenter(@NonNull Context context) {
        Assert.assertNotNull(context);
        mContext = context;
    }

    /**
     * Updates tags data in ViewGroup.
     * @param viewGroup FlexboxLayout or ViewGroup.
     * @param tagElements Tag elements.
     */
    public void updateTagsInViewGroup(
            @NonNull final ViewGroup viewGroup,
            @NonNull final List<TagElement> tagElements) {
        Assert.assertNotNull("viewGroup", viewGroup);
        Assert.assertNotNull("tagElements", tagElements);

        // Clearing first makes the container show exactly the given list; an empty list leaves it
        // empty.
        viewGroup.removeAllViews();

        for (TagElement tagElement : tagElements) {
            // The parent is passed so the layout params are resolved, but attachToRoot is false so
            // the view is added only after it is themed and filled.
            CenteredCustomFontViewWithText tagView =
                    (CenteredCustomFontViewWithText) LayoutInflater.from(mContext)
                            .inflate(LAYOUT_ID, viewGroup, false);

            applyTheme(tagView);

            applyData(tagView, tagElement);

            viewGroup.addView(tagView);
        }
    }

    private void applyTheme(CenteredCustomFontViewWithText tagView) {

        // apply colors
        tagView.setTextColor(tagTextColor);
        tagView.setIconColor(tagOvalAndIconColor);
        if (tagView.getBackground() != null) {
            // SRC_ATOP recolors only the drawable's opaque pixels, so the background keeps its
            // shape while taking the oval color.
            tagView.getBackground().setColorFilter(tagOvalAndIconColor, PorterDuff.Mode.SRC_ATOP);
        }

        // try to set custom size for custom font view (reduce icon size)
        CenteredCustomFontView centeredCustomFontView = tagView.getCenteredCustomFontView();
        if (centeredCustomFontView != null) {
            ViewGroup.LayoutParams layoutParams = centeredCustomFontView.getLayoutParams();
            // Converts 25dp by 40dp to pixels for the current density, for example 50 by 80 pixels
            // at density 2.0. Existing params get only the new width and keep the layout's height;
            // new RelativeLayout params are created with both values only when the view has none.
            int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, mContext.getResources().getDisplayMetrics());
            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mContext.getResources().getDisplayMetrics());
            if (layoutParams != null) {
                layoutParams.width = width;
            } else {
                layoutParams = new RelativeLayout.LayoutParams(width, height);
            }
            centeredCustomFontView.setLayoutParams(layoutParams);
        }

        // setup text
        TextView textView = tagView.getTextView();
        textView.setMaxLines(2);
        textView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // A DIP unit fixes the size at 13dp, so unlike sp it does not follow the user's font
        // scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    }

    private void applyData(CenteredCustomFontViewWithText tagView, TagElement tagElement) {
        // set text
        tagView.setText(tagElement.getText());

        // get font text icon for tag and apply
        String imageName = tagElement.getIconName();

        // The tag's icon name is mapped to the glyph string that the icon font view draws.
        String icon = ArgusIconMap.getInstance().get(imageName);
        tagView.setIconText(icon);
    }

    /**
     * Affects only views built by later calls to updateTagsInViewGroup.
     */
    public void setTagTextColor(@ColorInt int tagTextColor) {
        this.tagTextColor = tagTextColor;
    }

    public void setTagOvalAndIconColor(@ColorInt int tagOvalAndIconColor) {
        this.tagOvalAndIconColor = tagOvalAndIconColor;
    }
}
