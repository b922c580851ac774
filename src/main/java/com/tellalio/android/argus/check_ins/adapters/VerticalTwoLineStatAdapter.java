/*
 * Renders each StatDisplayElement as an icon glyph plus a two-line text. The glyph is looked up in
 * the ArgusIconMap singleton by the element's icon key, and the text is built by
 * TextUtils.createTwoLineSpannable. Colors and the 0.97 ratio are fixed once in the constructor,
 * and rows report themselves as not enabled, so the list treats them as display only.
 */
package com.tellalio.android.argus.check_ins.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatDisplayElement;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.List;

public class VerticalTwoLineStatAdapter extends ArrayAdapter<StatDisplayElement> {

    private final float ratio;
    private final int firstLineColor;
    private final int secondLineColor;

    public VerticalTwoLineStatAdapter(Context context, List<StatDisplayElement> objects) {
        super(context, R.layout.fragment_stat_element_vertical, objects);
        this.ratio = 0.97f;

        // Both colors are resolved from resources once, so every row shares the same pair.
        firstLineColor = ContextCompat.getColor(context, R.color.stat_element_darker);
        secondLineColor = ContextCompat.getColor(context, R.color.stat_element_brighter);
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rv = LayoutInflater.from(getContext()).
                inflate(R.layout.fragment_stat_element_vertical, parent, false);
        final TextView fragmentStatElement = (TextView) rv.findViewById(R.id.fragment_stat_element);
        final CenteredCustomFontView fragmentStatIcon = (CenteredCustomFontView) rv.findViewById(R.id.fragment_stat_icon);

        // prepare data
        final StatDisplayElement item = getItem(position);
        final String iconChar = ArgusIconMap.getInstance().get(item.getIcon());
        fragmentStatIcon.setText(iconChar);
		// An empty glyph hides the icon view with GONE rather than INVISIBLE, so it takes no space
		// in the layout.
		if (TextUtils.isEmpty(iconChar)) {
			fragmentStatIcon.setVisibility(View.GONE);
		} else {
			fragmentStatIcon.setVisibility(View.VISIBLE);
		}
        // set data
        fragmentStatElement.setText(TextUtils.createTwoLineSpannable(item.getFirstLine(), firstLineColor,
                item.getSecondLine(), secondLineColor, ratio));
        return rv;
    }
}
