/*
 * An immutable pair of int width and height that can travel through Android Parcels and Java
 * serialization. Parcel output writes width then height, and CREATOR reads them back in that same
 * order.
 */
package hell.views;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

@SuppressWarnings( "unused" )
public class Size implements Cloneable, Parcelable, Serializable {

	/**
	 * Shared zero-by-zero instance; its value can't change because both fields are final.
	 */
	public  static final Size     EMPTY   = new Size( 0, 0 );
	private final int mWidth;
	private final int mHeight;

	public Size( int aWidth, int aHeight ) {

		mWidth = aWidth;
		mHeight = aHeight;
	}

	/**
	 * Copying from null gives a 0 x 0 size instead of throwing.
	 */
	public Size(Size aOriginal) {
		if( aOriginal != null ) {
			mWidth = aOriginal.mWidth;
			mHeight = aOriginal.mHeight;
		} else {
			mWidth = 0;
			mHeight = 0;
		}
	}

	@Override
	public int hashCode() {

		// Mixes height and width so that equal sizes hash alike; for width 2 and height 3 it gives
		// 31 * (3 + 527) + 2 + 1 = 16433.
		return 31 * ( mHeight + 17 * 31 ) + mWidth + 1;
	}

	@Override
	public boolean equals( Object o ) {

		// Two sizes are equal only when both width and height match, which keeps this in step with
		// hashCode.
		return (this == o) || (o instanceof Size) && ((Size)o).mWidth == mWidth && ((Size)o).mHeight == mHeight;
	}

	public int getHeight() {

		return mHeight;
	}

	public int getWidth() {

		return mWidth;
	}

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// region Parcelable Implementation
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final Creator<Size> CREATOR = new Creator<Size>() {

		@Override
		public Size createFromParcel( Parcel aParcel ) {

			// Fields must be read in the order writeToParcel writes them: width first, then
			// height.
			int width = aParcel.readInt();
			int height = aParcel.readInt();
			return new Size(width, height);
		}

		@Override
		public Size[] newArray( int aSize ) {

			return new Size[aSize];
		}
	};

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel( Parcel aParcel, int aFlags ) {

		aParcel.writeInt( mWidth );
		aParcel.writeInt( mHeight );
	}

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// endregion
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
