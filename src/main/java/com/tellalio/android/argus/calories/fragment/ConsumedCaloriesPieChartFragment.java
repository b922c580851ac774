/*
 * Shows the carbohydrate, protein and fat breakdown of a check-in as a pie chart with three gram
 * labels. After the view is created the caller sets the check-in and calls refresh, which reads
 * the check-in's "nutrition" map and adds a slice for each nutrient whose value is above zero,
 * while always updating that nutrient's label. reset shows zero grams and a single white
 * full-circle slice instead. updateField renders each label as a number followed by "g", each part
 * in its own text size.
 */
package com.tellalio.android.argus.calories.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.calories.PieChartData;
import com.tellalio.android.argus.calories.PieChartView;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.ArrayList;
import java.util.Map;

public class ConsumedCaloriesPieChartFragment extends Fragment {
    private static final String LOG_TAG =ConsumedCaloriesPieChartFragment.class.getSimpleName();
    private CheckIn mCheckin;

    private PieChartView mGraph;
    private TextView mTxtCarbs;
    private TextView mTxtProtein;
    /**
     * Layout used by onCreateView; zero, the default from the no-argument newInstance, falls back
     * to fragment_piechart_view.
     */
    public int mLayoutId = 0;
    private TextView mTxtFat;

    /**
     * Create an instance of the fragment with the default layout
     */
    public static ConsumedCaloriesPieChartFragment newInstance() {
        ConsumedCaloriesPieChartFragment consumedCaloriesPieChartFragment = new ConsumedCaloriesPieChartFragment();

        return consumedCaloriesPieChartFragment;
    }
    public static ConsumedCaloriesPieChartFragment newInstance(int layoutId) {
        ConsumedCaloriesPieChartFragment consumedCaloriesPieChartFragment = new ConsumedCaloriesPieChartFragment();
        consumedCaloriesPieChartFragment.mLayoutId = layoutId;
        return consumedCaloriesPieChartFragment;
    }

    public CheckIn getCheckin() {
        return mCheckin;
    }

    public void setCheckin(CheckIn checkin) {
        this.mCheckin  = checkin;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters declared on the layout's root are not
        // applied.
        View view = inflater.inflate((mLayoutId > 0) ? mLayoutId :R.layout.fragment_piechart_view,null);
        mGraph = view.findViewById(R.id.graph);
        mTxtProtein = view.findViewById(R.id.txtProtein);
        mTxtFat = view.findViewById(R.id.txtFat);
        mTxtCarbs = view.findViewById(R.id.txtCarbs);

        CenteredCustomFontView carbImage =  view.findViewById(R.id.carbImage);
        CenteredCustomFontView fatImage =  view.findViewById(R.id.fatImage);
        CenteredCustomFontView proteinImage =  view.findViewById(R.id.proteinImage);

        // Icons are glyph strings from ArgusIconMap shown in a custom-font text view, all drawn in
        // white.
        carbImage.setText( ArgusIconMap.getInstance().get("grains").toString());
        carbImage.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
        fatImage.setText( ArgusIconMap.getInstance().get("oils").toString());
        fatImage.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
        proteinImage.setText( ArgusIconMap.getInstance().get("protein").toString());
        proteinImage.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));

        return view;
    }


    /**
     * "%.0f" rounds to whole grams, so 12.6 becomes "13" and the label reads "13g", with the
     * number and the unit in different dimension sizes.
     */
    void updateField(TextView txt, Float value){
        String text = String.format("%.0f", value);

        //Textviews in carbs, protein and fat properties cover different font size
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Always 0 here; the span covers exactly the number.
        int start = sb.length();
        sb.append(text);
        sb.setSpan(new TextAppearanceSpan(null,0, getResources().getDimensionPixelSize(R.dimen.calories_pie_chart_dimen1),null,null),start,start+text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String g = "g";
        // Moves start past the number so the second span covers only the unit.
        start = sb.length();
        sb.append(g);
        sb.setSpan(new TextAppearanceSpan(null,0, getResources().getDimensionPixelSize(R.dimen.calories_pie_chart_dimen2),null,null),start,start+g.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt.setText(sb);
    }

    /**
     * Needs onCreateView to have run, since it writes to the views found there.
     */
    public void reset(){
        updateField(mTxtCarbs, 0f);
        updateField(mTxtFat, 0f);
        updateField(mTxtProtein, 0f);

        // One white slice worth 100 fills the whole pie as an empty placeholder.
        PieChartData x = new PieChartData();
        x.value = 100f;
        x.color = Color.WHITE;
        x.title = "";
        ArrayList<PieChartData> series = new ArrayList<>();
        series.add(x);

        mGraph.setData(series);
        mGraph.reload();
    }
    /**
     * Does nothing when no check-in is set; a check-in without "nutrition" gives an empty series,
     * and the labels keep their old text.
     */
    public void refresh(){
        ArrayList<PieChartData> series = new ArrayList<>();

        if(getCheckin()!=null) {

            if(getCheckin().containsProperty("nutrition")) {
                //Total carb
                Map<String, Object> nutrition = (Map<String, Object>) getCheckin().getProperty("nutrition");
                // -1 is the ARGB value 0xFFFFFFFF, the same as Color.WHITE.
                updateSeries(series, nutrition, CaloriesManager.TOTAL_CARBS, -1 /* White */, mTxtCarbs, TextUtils.capitalise(getString(R.string.carb).toLowerCase()));
                updateSeries(series, nutrition, CaloriesManager.PROTEIN, ContextCompat.getColor(getActivity(), R.color.piechart_protein), mTxtProtein, TextUtils.capitalise(getString(R.string.protein).toLowerCase()));
                updateSeries(series, nutrition, CaloriesManager.TOTAL_FAT, ContextCompat.getColor(getActivity(), R.color.piechart_totalfats), mTxtFat, TextUtils.capitalise(getString(R.string.fat).toLowerCase()));
            }

            mGraph.setData(series);
            mGraph.reload();
            // The radius is set after reload, on every refresh.
            mGraph.setRadius(getResources().getDimensionPixelOffset(R.dimen.pie_chart_radius));
        }
    }

    /**
     * A nutrient with no slice still gets its label reset to 0g, so stale values from an earlier
     * check-in do not remain.
     */
    private void updateSeries(ArrayList<PieChartData> series, Map<String, Object> nutrition, String key, int color, TextView textView, String title) {
        PieChartData pieChartData = preparePieChartData(nutrition, key, color, title);
        if (pieChartData != null) {
            series.add(pieChartData);
            updateField(textView, pieChartData.value);
        } else {
            updateField(textView, 0f);
        }
    }

    /**
     * Returns null when the key is absent or the value is zero or negative; a key mapped to null
     * fails on toString, and non-numeric text makes Float.parseFloat throw.
     */
    public PieChartData preparePieChartData(Map<String, Object> nutrition, String Key, int color, String title) {
        if (nutrition.containsKey(Key)) {
            float temp = Float.parseFloat(nutrition.get(Key).toString());
            if(temp>0) {
                PieChartData pieChartData = new PieChartData();
                pieChartData.value = temp;
                pieChartData.color = color;
                pieChartData.title = title;
                return pieChartData;
            }
            else
                return null;
        }else
            return null;
    }

}
