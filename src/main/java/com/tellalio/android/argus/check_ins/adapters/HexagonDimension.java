package com.tellalio.android.argus.check_ins.adapters;

import hell.views.Size;

public class HexagonDimension {

	private static final float DEFAULT_CORNERS_SCALE = 0.125f;
	private static final float DEFAULT_MARGIN_PERCENT = 0.02f;
	
	private static final double SQRT_3 = Math.sqrt(3);
	
	private final Size mHexagonSize;
	private final int mHexagonCornersRadius;
	private final int mItemMargin;
	
	/**
	 * Creates dimensions for given hexagones' size
	 * @param hexagonSize full dimension for hexagones according to list view given width
	 */
	public HexagonDimension(final int hexagonSize) {
		super();
		
		// calculate item margins...
		mItemMargin = (int) (hexagonSize * DEFAULT_MARGIN_PERCENT);
		
		// calculate size of a hexagon...
		final int hexagonWidth = (hexagonSize - mItemMargin * 4) / 3;
		mHexagonSize = new Size(hexagonWidth, (int) Math.round(2 * hexagonWidth / SQRT_3));
		
		
		// calculate radius of the corners of the hexagon...
		mHexagonCornersRadius = (int) (hexagonWidth * DEFAULT_CORNERS_SCALE);
		
	}

	public Size getHexagonSize() {
		return mHexagonSize;
	}
	
	public int getHexagonCornersRadius() {
		return mHexagonCornersRadius;
	}
	
	public int getItemMargin() {
		return mItemMargin;
	}
	
	
}
