/*
 * Holds an immutable section and item index pair that locates one item in a sectioned collection.
 * Paths order by section first and then by item. They can travel through a Parcel or through Java
 * serialization.
 */
package hell.views;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class ItemPath implements Cloneable, Parcelable, Serializable, Comparable<ItemPath> {
	/**
	 * Reads section then item, the same order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<ItemPath> CREATOR = new Parcelable.Creator<ItemPath>() {
		public ItemPath createFromParcel(Parcel aParcel) {
			int section = aParcel.readInt();
			int item = aParcel.readInt();
			return new ItemPath(section, item);
		}

		public ItemPath[] newArray(int aSize) {
			return new ItemPath[aSize];
		}
	};

	private final int mSectionIndex;
	private final int mItemIndex;

	public ItemPath(int aSectionIndex, int aItemIndex) {
		// Negative indices are clamped to 0, so ItemPath(-3, 4) holds (0, 4).
		mSectionIndex = aSectionIndex <= 0 ? 0: aSectionIndex;
		mItemIndex = aItemIndex <= 0 ? 0: aItemIndex;
	}

	public ItemPath(ItemPath aOriginal) {
		if (null != aOriginal) {
			mSectionIndex = aOriginal.mSectionIndex;
			mItemIndex = aOriginal.mItemIndex;
		} else {
			mSectionIndex = 0;
			mItemIndex = 0;
		}
	}

	@Override
	public int compareTo(ItemPath o) {
		int value;
		if(null != o){
			// Both indices are never negative, so these subtractions cannot overflow.
			value = getSection() - o.getSection();
			
			if(0 == value){
				value = getItem() - o.getItem();
			}
		}else{
			// A null argument sorts before any path.
			value = 1;
		}
		
		return value;
	}

	@Override
	public int hashCode() {
		int hash = 17;
		
		hash = hash * 31 + mItemIndex;
		// For (1, 2) this gives (17*31+2)*31+1+1 = 16401, and it uses the same two fields as
		// equals.
		hash = hash * 31 + mSectionIndex + 1;
		
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		return o == this
				|| (o instanceof ItemPath
				&&  ((ItemPath)o).mSectionIndex == mSectionIndex
				&&  ((ItemPath)o).mItemIndex == mItemIndex);
	}

	public String toString() {
		return "ItemPath(" + mSectionIndex + ", " + mItemIndex + ")";
	}

	public int getItem() {
		return mItemIndex;
	}

	public int getSection() {
		return mSectionIndex;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel aParcel, int aFlags) {
		aParcel.writeInt(mSectionIndex);
		aParcel.writeInt(mItemIndex);
	}
}
