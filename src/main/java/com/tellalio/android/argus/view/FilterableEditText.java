/*
 * Extends EditText so that each edit to its text is passed, as a query string, to the filter of a
 * Filterable supplied through setFilterable. An inner TextWatcher holds the current Filterable
 * and, after every change, sends the whole text to its filter. setFilterable retargets that
 * watcher and also replaces the hint with a colored, enlarged version of a string resource. Until
 * setFilterable is called no watcher is attached, so typing filters nothing.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Filterable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;

import java.util.List;

public class FilterableEditText extends EditText {

    public interface FilterableEditTextEventListener {
        void afterFilter(List<ActivityDefinition> result);
    }

    /**
     * A single watcher instance lives for the whole view, so it can be removed and re-added
     * without stacking registrations; only afterTextChanged does any work.
     */
    private class FilterableTextWatcher implements TextWatcher {

        Filterable filterable;

        public void setFilterable(Filterable filterable) {
            this.filterable = filterable;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // With no Filterable set, text changes are ignored. Cleared text sends the empty
            // string to the filter.
            if (filterable != null) {
                filterable.getFilter().filter(s.toString());
            }
        }
    }

    /** A {@link android.text.TextWatcher} to Filter the queryList
     * @see Filterable
     */
    private FilterableTextWatcher filterableTextWatcher=new FilterableTextWatcher();

    Filterable filterable;

    private Context mContext;

    public FilterableEditText(Context context) {
        super(context);
        mContext = context;
    }

    public FilterableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FilterableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * To filter and search result of given {@link Filterable} a {@link FilterableTextWatcher}
     * attached to the {@link EditText}.
     * @param filterable A {@link Filterable} implementation
     */
    public void setFilterable(Filterable filterable) {
        // Removing before adding means repeated calls leave exactly one registration of the
        // watcher, now pointing at the new Filterable.
        removeTextChangedListener(filterableTextWatcher);
        this.filterable = filterable;
        filterableTextWatcher.setFilterable(filterable);
        addTextChangedListener(filterableTextWatcher);
        // The styled hint is applied here, not in the constructors, so it appears only once a
        // Filterable has been set.
        setHint(setHintSize());
    }

    /**
     * Builds the hint from the what_are_you_doing string, with two spans covering its whole
     * length: a color read from a resource, and a relative size of 1.15, so the hint renders 15%
     * larger than the view's text size.
     */
    private CharSequence setHintSize(){

        int color = ContextCompat.getColor(mContext, R.color.activity_select_font_color);

        SpannableString ss = new SpannableString(getResources().getString(R.string.what_are_you_doing));  // Text Hint string to be set into HinText
        ForegroundColorSpan fcs = new ForegroundColorSpan(color); // set the hint's text color
        ss.setSpan(fcs, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        float proportion = (float) 1.15;
        RelativeSizeSpan rss = new RelativeSizeSpan(proportion); // hint is 1.15 times the size of EditText's text
        ss.setSpan(rss, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
