/*
 * Base for binders that build and fill check-in list rows. Subclasses create and render row views,
 * supply the empty-view layout, picture and message ids, and describe unsynced items. The base
 * class adds the empty view, a separator drawable and timestamp formatting. The binder is
 * Serializable, but its formatters and helpers are transient, so after deserialization they are
 * null until ensureFieldsAreInitialized runs with a Context. getFormattedTimestamp uses the date
 * formats that this method builds, so it needs that call first. CheckInViewHolder carries a row's
 * root view, its two image buttons and a row position.
 */
package com.tellalio.android.argus.insights;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.formatters.HourAndMinutesDurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.TimeFormatter;
import com.tellalio.android.argus.utils.TintDrawableHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Defines some actions with custom list view
 */

public abstract class CheckInListViewBinder implements Serializable {

    private static final String LOG_TAG = CheckInListViewBinder.class.getSimpleName();
    /**
     * Transient fields are not serialized; ensureFieldsAreInitialized rebuilds them from a
     * Context.
     */
    protected transient SimpleDateFormat mCurrentYearDateFormat;
    protected transient SimpleDateFormat mOtherYearDateFormat;
    protected transient TimeFormatter mDurationFormatter;
    protected transient TintDrawableHelper mTintDrawableHelper;
    /**
     * Records the clock mode the two date formats were last built for, so a change in the device
     * setting can be detected.
     */
    private transient boolean mIs24Hour;

    /**
     * The device setting is read inside the condition only when both formats already exist,
     * because the || stops at the first true test. On the first build is24HourNow therefore stays
     * null, and the setting is read at the else branch instead.
     */
    protected void ensureFieldsAreInitialized( final Context context ) {
        Boolean is24HourNow = null;
        if ( mCurrentYearDateFormat == null
                || mOtherYearDateFormat == null
                || ( is24HourNow = DateFormat.is24HourFormat( context ) ) != mIs24Hour ) {
            if ( is24HourNow != null ) {
                mIs24Hour = is24HourNow;
            } else {
                mIs24Hour = DateFormat.is24HourFormat( context );
            }

            // The 24-hour patterns use HH with no am/pm marker, the 12-hour ones hh followed by
            // the marker a, and the other-year patterns add a leading yyyy; ', at' is quoted
            // literal text.
            if ( mIs24Hour ) {
                mCurrentYearDateFormat = new SimpleDateFormat("MMMM dd', at' HH:mm", Locale.getDefault());
                mOtherYearDateFormat = new SimpleDateFormat("yyyy MMMM dd', at' HH:mm", Locale.getDefault());
            } else {
                mCurrentYearDateFormat = new SimpleDateFormat("MMMM dd', at' hh:mm a", Locale.getDefault());
                mOtherYearDateFormat = new SimpleDateFormat("yyyy MMMM dd', at' hh:mm a", Locale.getDefault());
            }
        }

        // The duration formatter and the tint helper are built only when missing, not again when
        // the clock mode changes.
        if ( mDurationFormatter == null ) {
            mDurationFormatter = new HourAndMinutesDurationFormatter();
            mDurationFormatter.setRelativeUnitsHeight( 1.0f );
        }

        if ( mTintDrawableHelper == null ) {
            mTintDrawableHelper = new TintDrawableHelper( context );
        }
    }

    public Drawable createSeparatorDrawable( final Context context ) {
        return ResourcesCompat.getDrawable( context.getResources(),
                R.drawable.insights_separator,
                context.getTheme() );
    }

    public abstract CheckInViewHolder createView( final LayoutInflater inflater,
                                                  final ViewGroup parent );

    public abstract void renderView( final ICheckIn item,
                                     final CheckInViewHolder viewHolder );

    public abstract CharSequence getUnsyncedItemsText( final Context context, final int viewType );

    /**
     * Inflates the subclass layout without attaching it to parent. That layout must contain
     * clean_slate_picture and explanation_message, which are filled from the subclass drawable and
     * string ids.
     */
    public View createListEmptyView( final LayoutInflater inflater, final ViewGroup parent ) {
        final View result = inflater.inflate( getEmptyViewLayoutId(), parent, false );
        final Resources resources = result.getResources();

        final ImageView imageView = (ImageView) result.findViewById( R.id.clean_slate_picture );
        final Drawable image = resources.getDrawable( getEmptyViewDrawableId() );
        imageView.setImageDrawable( image );

        final TextView explanationMessage = (TextView) result.findViewById( R.id.explanation_message );
        final String message = resources.getString( getEmptyViewMessageId() );
        explanationMessage.setText( message );

        return result;
    }

    @NonNull
    public String getFormattedTimestamp( long timestamp ) {
        // The limit is 364 days of elapsed time, 31,449,600,000 ms, computed in long arithmetic
        // because of 364L. Older timestamps get the pattern with the year; newer or future ones,
        // where the difference is negative, get the one without.
        final SimpleDateFormat format = System.currentTimeMillis() - timestamp > 364L * 24 * 60 * 60 * 1000
                ? mOtherYearDateFormat
                : mCurrentYearDateFormat;
        return format.format( timestamp );
    }

    protected abstract int getEmptyViewLayoutId();

    protected abstract int getEmptyViewDrawableId();

    protected abstract int getEmptyViewMessageId();

    public static class CheckInViewHolder {

        public final View rootView;

        public final ImageButton mImageButton;

        public final ImageButton gobtn;

        /**
         * Stays -1 until setPosition assigns a row position.
         */
        private int mPosition = -1;

        public CheckInViewHolder( final View rootView ) {
            this.rootView = rootView;
            mImageButton = (ImageButton) rootView.findViewById( R.id.checkable_note );
            gobtn = (ImageButton)rootView.findViewById(R.id.img_go_to);
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition( final int position ) {
            mPosition = position;
        }

    }
}
