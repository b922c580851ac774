package com.tellalio.android.argus.check_ins.timeline.objects;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Weather timeline object representation.
 * 
 */
public class WeatherTimelineObject implements TimelineObject {

	/**
	 * This is the check-in for which this is a timeline object for.
	 */
	protected ICheckIn mCheckIn;

	/**
	 * This id is joined result of a prefix variable, ID value from check-in of
	 * this object and a suffix variable.
	 */
	protected String mId;

	/**
	 * Null when built from a single check-in; filled lazily by getAssociatedCheckIns, and never
	 * null after the list constructor.
	 */
	protected List<ICheckIn> mCheckIns;

	protected CharSequence mHighTemperature;

	protected CharSequence mLowTemperature;

	protected String mWeatherIconName;

	protected int mBackgroundResourceId;

	protected WeatherTimelineObject() {

	}

	/**
	 * Constructs a timeline object for a given check-in
	 * 
	 * @param remoteIdPrefix
	 *            The prefix which will be concatenated with the id of the
	 *            <code>checkIn</code> that is passed.
	 * @param remoteIdSuffix
	 *            The suffix which will be concatenated with the id of the
	 *            <code>checkIn</code> that is passed.
	 * @param checkIn
	 *            The check-in used within other getters.
	 * @param highTemperature
	 * @param lowTemperature
	 * @param weatherIconName
	 * @param backgroundResourceId
	 */
	public WeatherTimelineObject(String remoteIdPrefix, String remoteIdSuffix,
								 ICheckIn checkIn, CharSequence highTemperature, CharSequence lowTemperature,
								 String weatherIconName, int backgroundResourceId) {

		initialize(remoteIdPrefix, remoteIdSuffix, checkIn);

		mHighTemperature = highTemperature;
		mLowTemperature = lowTemperature;
		mBackgroundResourceId = backgroundResourceId;
		mWeatherIconName = weatherIconName;
	}

	public WeatherTimelineObject(String remoteIdPrefix, String remoteIdSuffix,
								 List<ICheckIn> checkIns, CharSequence highTemperature, CharSequence lowTemperature,
								 String weatherIconName, int backgroundResourceId) {

		// A null list becomes an empty one, so later code can call isEmpty and get without null
		// checks.
		mCheckIns = checkIns != null ? checkIns : Collections.<ICheckIn> emptyList();

		// The first check-in of the list stands for the whole group in the id, the timestamp and
		// getAssociatedCheckIn; an empty list leaves mCheckIn null.
		initialize(remoteIdPrefix, remoteIdSuffix, mCheckIns.isEmpty() ? null : mCheckIns.get(0));

		mHighTemperature = highTemperature;
		mLowTemperature = lowTemperature;
		mBackgroundResourceId = backgroundResourceId;
		mWeatherIconName = weatherIconName;
	}


	/**
	 * Null prefix, suffix or check-in each contribute nothing to the id, e.g. "weather:" + "abc" +
	 * null gives "weather:abc", and all nulls give an empty id.
	 */
	protected void initialize(String remoteIdPrefix, String remoteIdSuffix, ICheckIn checkIn) {
		mCheckIn = checkIn;

		mId = (remoteIdPrefix != null ? remoteIdPrefix : "")
				+ (mCheckIn != null ? mCheckIn.getRemoteId() : "")
				+ (remoteIdSuffix != null ? remoteIdSuffix : "");
	}

	/**
	 * @return the lowTemperature
	 */
	public CharSequence getLowTemperature() {
		return mLowTemperature;
	}

	/**
	 * @return the highTemperature
	 */
	public CharSequence getHighTemperature() {
		return mHighTemperature;
	}

	/**
	 * @return the weatherIconName
	 */
	public String getWeatherIconName() {
		return mWeatherIconName;
	}

	/**
	 * @return the backgroundResourceId
	 */
	public int getBackgroundResourceId() {
		return mBackgroundResourceId;
	}

	@Override
	public ICheckIn getAssociatedCheckIn() {
		return mCheckIn;
	}

	@Override
	public List<ICheckIn> getAssociatedCheckIns() {
		// Only the single check-in constructor reaches this; the list is fixed-size and wraps
		// mCheckIn even when it is null.
		if (mCheckIns == null) {
			mCheckIns = Arrays.asList(mCheckIn);
		}
		return mCheckIns;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getType() {
		return "date";
	}

	@Override
	public String getSubtype() {
		return "Weather";
	}

	@Override
	public long getTimestampInDays() {
		// Without a check-in the object sorts at day zero.
		return mCheckIn != null ? mCheckIn.countTimestampInDays() : 0;
	}

	@Override
	public int getFactoryId() {
		return R.id.weather_hexagon_view_factory;
	}

	@Override
	public boolean isEnabled() {
		// Weather entries cannot be selected.
		return false;
	}

	@Override
	public long getTimestamp() {
		// The same constant timestamp is returned for every weather object.
		return 1l;
	}
}
