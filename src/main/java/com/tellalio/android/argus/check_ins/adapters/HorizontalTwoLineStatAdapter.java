/*
 * Renders each StatDisplayElement as a single TextView whose text joins a first and a second line
 * through TextUtils.createSpannable, all in white. The regular typeface is loaded from assets once
 * in the constructor and reused for every row. Rows report themselves as not enabled, so the list
 * treats them as display only.
 */
package com.tellalio.android.argus.check_ins.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatDisplayElement;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.List;

public class HorizontalTwoLineStatAdapter extends ArrayAdapter<StatDisplayElement> {

    private Typeface typefaceRegular;

    public HorizontalTwoLineStatAdapter(Context context, List<StatDisplayElement> objects) {
        super(context, R.layout.fragment_stat_element_horizontal, objects);
        typefaceRegular = Typeface.
                createFromAsset(context.getAssets(), context.getString(R.string.font_path_league_gothic_regular));
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rv = LayoutInflater.from(getContext()).
                inflate(R.layout.fragment_stat_element_horizontal, parent, false);
        final TextView fragmentStatElement = (TextView) rv.findViewById(R.id.fragment_stat_element);

        // prepare data
        final StatDisplayElement item = getItem(position);
        // Ratio handed to createSpannable when the first and second lines are joined with a
        // newline.
        final float ratio = 0.31f;

        CharSequence firstLine = item.getFirstLine();
        // When the first line has two or more space-separated words, only the last two are kept,
        // joined by a space with ratio 0.5; for example "12 300 km" becomes "300" and "km". A
        // single word is used unchanged.
        final String[] split = item.getFirstLine().split(" ");
        if (split.length > 1) {
            firstLine = TextUtils.createSpannable(split[split.length - 2], Color.WHITE,
                    split[split.length - 1], Color.WHITE, 0.5f, " ", typefaceRegular);
        }
        int firstLineColor = Color.WHITE;
        int secondLineColor = Color.WHITE;

        // set data
        fragmentStatElement.setText(TextUtils.createSpannable(firstLine, firstLineColor,
                item.getSecondLine(), secondLineColor, ratio, "\n", typefaceRegular));
        return rv;
    }
}
