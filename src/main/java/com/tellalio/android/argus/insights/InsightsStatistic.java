/*
 * A Statistic that also carries an optional title and a NumberFormatter used to format its values.
 * The regular constructor lets Statistic store the method, type and property, then rejects a null
 * formatter. Parcelling works through the Parcel constructor and writeToParcel, which must keep
 * the same field order: the Statistic fields first, then the title, then the formatter. CREATOR
 * rebuilds instances through that Parcel constructor.
 */
package com.tellalio.android.argus.insights;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.db.Statistic;
import com.tellalio.android.argus.db.StatisticMethod;
import com.tellalio.android.argus.db.StatisticType;
import com.tellalio.android.argus.utils.ParcelHelper;

public class InsightsStatistic extends Statistic {

    private final String mTitle;
    private final NumberFormatter mValueFormatter;

    public InsightsStatistic( @Nullable final String title,
            @NonNull final StatisticMethod method,
            @NonNull final StatisticType type,
            @NonNull final String property,
            final NumberFormatter valueFormatter ) {
        super( method, type, property );
        mTitle = title;

        // The check runs after super, so a null formatter fails with NullPointerException only
        // once the base fields are set.
        if ( valueFormatter == null ) {
            throw new NullPointerException( "Value formatter cannot be null!" );
        }

        mValueFormatter = valueFormatter;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public NumberFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public static final Parcelable.Creator<InsightsStatistic> CREATOR
            = new Parcelable.Creator<InsightsStatistic>() {
        public InsightsStatistic createFromParcel( Parcel in ) {
            return new InsightsStatistic( in );
        }

        public InsightsStatistic[] newArray( int size ) {
            return new InsightsStatistic[ size ];
        }
    };

    public InsightsStatistic( final Parcel source ) {
        super( source );

        // Reads must follow the order of writeToParcel: the base fields from super, then the
        // title, then the formatter, which is read back as a Serializable and cast.
        mTitle = ParcelHelper.readNullableString( source );
        mValueFormatter = (NumberFormatter) ParcelHelper.readNullableSerializable( source );
    }

    @Override
    public void writeToParcel( final Parcel dest, final int flags ) {
        super.writeToParcel( dest, flags );

        ParcelHelper.writeNullable( dest, mTitle );
        // Written after the title; the Parcel constructor expects exactly this order.
        ParcelHelper.writeNullable( dest, mValueFormatter );
    }

}
