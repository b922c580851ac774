/*
 * Binds one tag element as a row in a RecyclerView. The constructor looks up the parent container,
 * icon view and name label once. fill sets the icon glyph, the name and the colors from the
 * element's selected and enabled flags. attachOnClickListener gives the icon and the parent the
 * same click and long-click listeners and tags both with the adapter position as a string, so one
 * shared listener can tell which row was tapped.
 */
package com.tellalio.android.argus.check_ins.details;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagElement;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.view.CenteredCustomFontViewWithText;

public class TagViewHolder extends RecyclerView.ViewHolder {

    private View parent;
    private CenteredCustomFontViewWithText centeredCustomFontView;
    private TextView name;

    public TagViewHolder(final View itemView) {
        super(itemView);
        parent = itemView.findViewById(R.id.fragment_add_tags_element_parent);
        centeredCustomFontView = (CenteredCustomFontViewWithText) itemView.findViewById(R.id.fragment_add_tags_element_icon);
        name = (TextView) itemView.findViewById(R.id.fragment_add_tags_element_name);
    }

    public void fill(final TagElement tagElement) {
        // The same glyph is used for the checked and unchecked states, so only the colors show
        // whether the icon is checked.
        String iconName = ArgusIconMap.getInstance().get(tagElement.getIconName()).toString();
        centeredCustomFontView.setIconText(iconName);
        centeredCustomFontView.setIconTextChecked(iconName);
        name.setText(tagElement.getText());
        if (tagElement.isSelected()) {
            parent.setBackgroundColor(ContextCompat.getColor(ApplicationContextProvider.getApplicationContext(), R.color.main_menu_page_indicator_color));
            name.setTextColor(Color.WHITE);
        } else {
            parent.setBackgroundColor(ContextCompat.getColor(ApplicationContextProvider.getApplicationContext(), R.color.white));
            name.setTextColor(ContextCompat.getColor(ApplicationContextProvider.getApplicationContext(), R.color.newsfeed_clickable_string));
        }
        // A disabled element overrides the selection colors: the icon is grey and unchecked and
        // the name is grey, while a selected row keeps its highlighted background.
        if (tagElement.isEnabled()) {
            centeredCustomFontView.setIconColor(ContextCompat.getColor(ApplicationContextProvider.getApplicationContext(), R.color.newsfeed_clickable_string));
            centeredCustomFontView.setIconColorChecked(Color.WHITE);
            centeredCustomFontView.setChecked(tagElement.isSelected());
        } else {
            centeredCustomFontView.setIconColor(Color.GRAY);
            centeredCustomFontView.setIconColorChecked(Color.GRAY);
            centeredCustomFontView.setChecked(false);
            name.setTextColor(Color.GRAY);
        }
    }

    public void attachOnClickListener(View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, int position) {
        centeredCustomFontView.setOnClickListener(onClickListener);
        centeredCustomFontView.setOnLongClickListener(onLongClickListener);
        // The position is stored as a String, so listeners read it from the clicked view's tag and
        // parse it back to an int.
        centeredCustomFontView.setTag(String.valueOf(position));
        parent.setOnClickListener(onClickListener);
        parent.setOnLongClickListener(onLongClickListener);
        parent.setTag(String.valueOf(position));
    }
}
