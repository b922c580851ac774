/*
 * Binds one tile of the GPS customisation keyboard to a GpsTextViewHolderElement. The constructor
 * caches the icon, label and container views found inside the inflated tile. fill() then sets the
 * icon glyph and label and picks colours from the element's enabled, selected and pager-flow
 * flags. attachOnClickListener routes taps on both the icon and the container to one listener.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class GpgViewHolder
{
    private View parent;
    private CenteredCustomFontView centeredCustomFontView;
    private TextView name;

    /**
     * parentView is the inflated tile root; the three child views are found once here so fill()
     * can be called again on rebind without repeated lookups.
     */
    public GpgViewHolder(View parentView)
    {
        View parent = parentView.findViewById(R.id.fragment_gps_custom_keyboard_element_parent);
        this.parent = parent;
        this.centeredCustomFontView = (CenteredCustomFontView)parentView.findViewById(R.id.fragment_gps_custom_keyboard_element_icon);
        this.name = (TextView)parentView.findViewById(R.id.fragment_gps_custom_keyboard_element_name);
    }

    public void fill(GpsTextViewHolderElement tagElement)
    {
        // The icon comes from ArgusIconMap keyed by the tile id and is set as both the plain and
        // checked text, so the glyph looks the same in either state.
        String tagValue = ArgusIconMap.getInstance().get(tagElement.getId()).toString();
        centeredCustomFontView.setText(tagValue);
        centeredCustomFontView.setTextChecked(tagValue);

        name.setText(tagElement.getDescription());
        Context context = ApplicationContextProvider.getApplicationContext();
        // Enabled tiles use the highlight colour with white text when selected and a white
        // background with link-coloured text otherwise; disabled tiles are always white with grey
        // text, whatever their selection flag.
        if(tagElement.isEnabled())
        {
            if(tagElement.isSelected())
            {
                parent.setBackgroundColor(ContextCompat.getColor(context,R.color.main_menu_page_indicator_color));
                name.setTextColor(Color.WHITE);
                centeredCustomFontView.setTextColor(Color.WHITE);
            }
            else
            {
                parent.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                name.setTextColor(ContextCompat.getColor(context, R.color.newsfeed_clickable_string));
                centeredCustomFontView.setTextColor(ContextCompat.getColor(context, R.color.newsfeed_clickable_string));
            }
            // Runs after the selected/unselected branch, so a "more"/"back" tile always ends with
            // the flow-tile background, while keeping the text colours chosen above.
            if(tagElement.isPagerFlowButton())
                parent.setBackgroundResource(R.color.gps_flow_tile_background);
        }
        else
        {
            parent.setBackgroundColor(Color.WHITE);
            centeredCustomFontView.setTextColor(Color.GRAY);
            name.setTextColor(Color.GRAY);
        }
    }

    /**
     * Both views get the same listener, so a tap on the icon or on the surrounding area triggers
     * the same action.
     */
    public void attachOnClickListener(View.OnClickListener clickListener)
    {
        centeredCustomFontView.setOnClickListener(clickListener);
        parent.setOnClickListener(clickListener);
    }
}
