/*
 * Saves which item was first visible in a collection view and how far it was scrolled, on top of
 * the parent view state. One flag byte follows the parent state: 1 means an item path and two
 * offset ints come next, 0 means nothing else was saved. writeToParcel and the Parcel constructor
 * must keep this same layout. After a round trip, the path and offset are either both set or both
 * null.
 */
package hell.views.save_states;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import hell.views.ItemPath;

public class CollectionViewSavedState extends View.BaseSavedState {

	private final static String LOG_TAG = "CollectionViewSavedState";

	/**
	 * Null when nothing was saved, or when only one of the two values was given to the constructor
	 * and then written out.
	 */
	private final ItemPath mFirstVisibleItemPath;
	private final Point mScrollOffset;

	public CollectionViewSavedState(@NonNull Parcelable aSuperState, ItemPath aFirstVisibleItemPath, Point aScrollOffset) {
		super( aSuperState );
		mScrollOffset = aScrollOffset;
		mFirstVisibleItemPath = aFirstVisibleItemPath;
	}

	protected CollectionViewSavedState(@NonNull Parcel aSource) {
		super( aSource );
		// A nonzero flag byte marks that writeToParcel saved both the path and the offset.
		boolean hasData = aSource.readByte() != 0;
		if( hasData ) {
			// The ItemPath class loader is passed so the nested Parcelable can be rebuilt.
			mFirstVisibleItemPath = (ItemPath) aSource.readParcelable( ItemPath.class.getClassLoader() );
			mScrollOffset = new Point();
			mScrollOffset.x = aSource.readInt();
			mScrollOffset.y = aSource.readInt();
		} else {
			mFirstVisibleItemPath = null;
			mScrollOffset = null;
		}
	}

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// region Parcelable Implementation
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final Parcelable.Creator<CollectionViewSavedState> CREATOR = new Parcelable.Creator<CollectionViewSavedState>() {
		public CollectionViewSavedState createFromParcel(Parcel aSource) {
			CollectionViewSavedState state = null;
			try {
				state = new CollectionViewSavedState( aSource );
			} catch( Throwable e ) {
				// On failure the error is logged and null is returned instead of a half-built
				// state.
				Log.e( LOG_TAG, "Exception while unmarshalling!", e );
			}

			return state;
		}

		public CollectionViewSavedState[] newArray( int size ) {
			return new CollectionViewSavedState[size];
		}
	};

	@Override
	public void writeToParcel(@NonNull Parcel aOutputParcel, int aFlags) {
		super.writeToParcel( aOutputParcel, aFlags );
		// Data is written only when both values are set; if either is null only a 0 flag goes out,
		// so a restored state has both values null.
		if( mFirstVisibleItemPath != null && mScrollOffset != null ) {
			aOutputParcel.writeByte( (byte) 1 );
			aOutputParcel.writeParcelable( mFirstVisibleItemPath, aFlags );
			aOutputParcel.writeInt( mScrollOffset.x );
			aOutputParcel.writeInt( mScrollOffset.y );
		} else {
			aOutputParcel.writeByte( (byte) 0 );
		}
	}

	//endregion

	@Nullable
	public ItemPath getFirstVisibleItemPath() {
		return mFirstVisibleItemPath;
	}

	@Nullable
	public Point getScrollOffset() {
		return mScrollOffset;
	}

	@Override
	public String toString() {
		// Prints section, item and offsets only when both values are set, so a partly filled state
		// prints as null.
		if( mFirstVisibleItemPath != null && mScrollOffset != null) {
			return "CollectionViewSavedState{" +
					Integer.toHexString( System.identityHashCode( this ) ) +
					" firstItemPath.section=" + mFirstVisibleItemPath.getSection() +
					", firstItemPath.item=" + mFirstVisibleItemPath.getItem() +
					", scrollOffsetX=" + mScrollOffset.x +
					", scrollOffsetY=" + mScrollOffset.y +
					'}';
		} else {
			return "CollectionViewSavedState{" +
					Integer.toHexString( System.identityHashCode( this ) ) +
					" null" +
					'}';
		}
	}
}
