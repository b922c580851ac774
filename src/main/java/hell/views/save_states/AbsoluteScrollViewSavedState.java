/*
 * Holds the x and y scroll offsets of a scrolling view across save and restore, on top of the
 * parent view state. The parent state is written first and the two ints follow it, and the Parcel
 * constructor reads them back in that order. Before restoring, a caller can pull an old position
 * into the current range with clipScrollPositionToBounds.
 */
package hell.views.save_states;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

public class AbsoluteScrollViewSavedState extends View.BaseSavedState {

	private final static String LOG_TAG = "AbsoluteScrollViewSavedState";

	/**
	 * Starts at (0, 0) when built from a super state; the owning view sets the position before the
	 * state is written.
	 */
	public final Point scrollPosition = new Point();

	public AbsoluteScrollViewSavedState(Parcelable aSuperState) {
		super( aSuperState );
	}

	protected AbsoluteScrollViewSavedState(Parcel aInputParcel) {
		super( aInputParcel );
		// Runs after the parent has read its part, so x and y sit right after the super state in
		// the Parcel.
		this.scrollPosition.x = aInputParcel.readInt();
		this.scrollPosition.y = aInputParcel.readInt();
	}

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// region Parcelable Implementation
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final Parcelable.Creator<AbsoluteScrollViewSavedState> CREATOR = new Parcelable.Creator<AbsoluteScrollViewSavedState>() {
		public AbsoluteScrollViewSavedState createFromParcel(Parcel aInputParcel) {
			// Any failure while reading is logged and null is returned, so callers must handle a
			// null state.
			AbsoluteScrollViewSavedState state = null;
			try {
				state = new AbsoluteScrollViewSavedState( aInputParcel );
			} catch( Throwable e ) {
				Log.e( LOG_TAG, "Exception while unmarshalling!", e );
			}

			return state;
		}

		public AbsoluteScrollViewSavedState[] newArray( int size ) {
			return new AbsoluteScrollViewSavedState[size];
		}
	};

	@Override
	public void writeToParcel(@NonNull Parcel aOutputParcel, int aFlags) {
		// The parent state has to come first, matching the order the Parcel constructor reads in.
		super.writeToParcel( aOutputParcel, aFlags );
		aOutputParcel.writeInt( this.scrollPosition.x );
		aOutputParcel.writeInt( this.scrollPosition.y );
	}

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// endregion
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		return "AbsoluteScrollViewSavedState{" +
				Integer.toHexString( System.identityHashCode( this ) ) +
				" scrollX=" + this.scrollPosition.x +
				", scrollY=" + this.scrollPosition.y +
				'}';
	}

	/**
	 * Clamps a value into 0..max: with max 100, 120 becomes 100, -5 becomes 0 and 40 stays 40.
	 */
	public static int clipScrollValue( int aScrollValue, int aMaxScrollValue ) {
		if( aScrollValue > aMaxScrollValue ) {
			aScrollValue = aMaxScrollValue;
		} else if( aScrollValue < 0 ) {
			aScrollValue = 0;
		}

		return aScrollValue;
	}

	/**
	 * Each axis is clamped on its own, so a saved position larger than the current content is
	 * pulled back to the last reachable offset.
	 */
	public void clipScrollPositionToBounds( int aMaxScrollX, int aMaxScrollY ) {
		this.scrollPosition.x = clipScrollValue( this.scrollPosition.x, aMaxScrollX );
		this.scrollPosition.y = clipScrollValue( this.scrollPosition.y, aMaxScrollY );
	}
}
