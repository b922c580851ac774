/*
 * Shows a grid of check-in statistics whose layout, adapter and column count come from subclasses.
 * The stat elements and divider color are read in onCreate from saved state when present,
 * otherwise from the arguments, and are written back in onSaveInstanceState. onCreateView only
 * inflates and styles the divider, then asks UserProfileRetriever for the current profile. The
 * grid is filled in onRetrieved, where the user's units drive conversion of the elements against
 * the oldest check-in. Small padding can be requested before or after that callback, so it is kept
 * as a flag and applied by whichever of the two runs last.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.StatsFragmentConverter;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractStatsFragment extends CheckinDetailFragment
		implements UserProfileRetriever.UserRetrieveListener {

	/**
	 * Bundle key for the divider color resource id, written by fillData into the arguments and by
	 * onSaveInstanceState into saved state.
	 */
	private static final String DIVIDER_COLOR_ID_KEY = "DIVIDER_COLOR_ID_KEY";
	public static final String ELEMENTS_KEY = "ELEMENTS_KEY";

	/**
	 * Stays null until onCreate finds a list under ELEMENTS_KEY; with a null list
	 * shouldShowFragment returns false and onRetrieved fills nothing.
	 */
	@Nullable
	private ArrayList<StatElement> elements;

	protected View divider;
	private ExpandableHeightGridView expandableHeightGridView;

	/**
	 * Set by useSmallPadding so that onRetrieved can apply the padding after the adapter is set,
	 * when the request came before the grid existed.
	 */
	boolean shouldUseSmallPadding = false;
	protected int dividerVisibility = View.VISIBLE;
	private int dividerColorId = R.color.transparent;

	abstract ArrayAdapter<StatDisplayElement> getAdapter(@NonNull Context context, List<StatDisplayElement> elements);

	abstract int getColumnsCount(int elementsSize);

	abstract int getLayoutId();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args;

		// After recreation both values come from what onSaveInstanceState stored, not from the
		// original arguments.
		if (savedInstanceState == null)
			args = getArguments();
		else
			args = savedInstanceState;

		if (args != null) {
			elements = args.getParcelableArrayList(ELEMENTS_KEY);
			// Falls back to R.color.transparent when no color id was stored under the key.
			dividerColorId = args.getInt(DIVIDER_COLOR_ID_KEY, R.color.transparent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(ELEMENTS_KEY, elements);
		outState.putInt(DIVIDER_COLOR_ID_KEY, dividerColorId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		final int dividerColor = ContextCompat.getColor(getActivity(),dividerColorId);
		divider = view.findViewById(R.id.fragment_stats_divider);
		divider.setBackgroundColor(dividerColor);
		divider.setVisibility(dividerVisibility);
		expandableHeightGridView = (ExpandableHeightGridView) view.findViewById(R.id.fragment_stats_expandable);
		// The grid is not filled here: the retriever reports back through onRetrieved, which needs
		// the user's units before the elements can be converted.
		UserProfileRetriever userRetriever = new UserProfileRetriever();
		userRetriever.setRetrieveListener(this);
		userRetriever.retrieveCurrentProfile();
		return view;
	}

	@Override
	public boolean shouldShowFragment() {
		boolean result = false;
		final ICheckIn oldestCheckIn = getOldestCheckIn();

		// Returns true on the first element whose property the oldest check-in contains and that
		// is not excluded as a speed unit. Returns false when there is no check-in, no element
		// list, no activity definition for its type and subtype, or no qualifying element.
		if (oldestCheckIn != null && elements != null) {
			final ActivityDefinition activity = ActivityDefinitionsProvider.getInstance()
					.getActivityForType(oldestCheckIn.getType(),
							oldestCheckIn.getSubtype()
					);

			if (activity != null) {
				for (StatElement se : elements) {
					final String unit = se.getUnit();
					if (oldestCheckIn.containsProperty(se.getPropertyName())) {
						if (!isPaceUnitAndPaceUnitsAreNotAvailable(activity, unit)) {
							result = true;
							break;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * True when the activity reports pace units as available and the unit is a pace unit; such an
	 * element does not count toward showing the fragment.
	 */
	private boolean isPaceUnitAndPaceUnitsAreNotAvailable(@NonNull final ActivityDefinition activity, final String unit) {
		return activity.isPaceUnitsAvailable() && isPaceUnit(unit);
	}

	private boolean isPaceUnit(final String unit) {
		// The match ignores case, so "Speed" and "SPEED" both match; a null unit gives false.
		return "speed".equalsIgnoreCase(unit);
	}

	@Override
	public void useSmallPadding() {
		shouldUseSmallPadding = true;
		// Before onCreateView the grid is null, so only the flag is set and onRetrieved applies
		// the padding later.
		if (expandableHeightGridView != null && ContextUtils.isAttachedToNotFinishing(this)) {
			applySmallPadding();
		}
	}

	private void applySmallPadding() {
		final int padding = getResources().getDimensionPixelSize(R.dimen.outer_margin_checkins);
		// Top padding is zero; the same outer margin goes on the left, right and bottom.
		expandableHeightGridView.setPadding(padding, 0, padding, padding);
	}

	@Override
	public void fillData(@NonNull Bundle args, @NonNull CheckInFragmentsDescriptor descriptor) {
		// Only the divider color goes into the arguments here; onCreate reads it back under the
		// same key.
		args.putInt(DIVIDER_COLOR_ID_KEY, descriptor.getDividerColorId());
	}

	@Override
	public void onRetrieved(UserProfile result) {
		// Stops the update when the fragment is no longer attached to a live activity or has no
		// view, since there would be no grid to fill.
		if (!ContextUtils.isAttachedToNotFinishing(this) || getView() == null) {
			return;
		}
		final ICheckIn oldestCheckIn = getOldestCheckIn();
		if (oldestCheckIn != null && elements != null) {
			final StatsFragmentConverter statsFragmentConverter = new StatsFragmentConverter();
			// The local list shadows the field: this.elements is the raw stat list, and the
			// converted result is what the adapter shows.
			final List<StatDisplayElement> elements = statsFragmentConverter.convertToDisplayElements(result.getUnits(), this.elements, oldestCheckIn);
			// The subclass picks the column count from the size of the converted list.
			expandableHeightGridView.setNumColumns(getColumnsCount(elements.size()));
			expandableHeightGridView.setAdapter(getAdapter(expandableHeightGridView.getContext(), elements));
			if (shouldUseSmallPadding) {
				applySmallPadding();
			}

		}
	}
}
