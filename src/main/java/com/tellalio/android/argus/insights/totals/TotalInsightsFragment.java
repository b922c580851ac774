/*
 * Android fragment that draws the totals screen and is the TotalInsightsScreen that a presenter
 * updates. The presenter is created in onCreate, so it already exists when onCreateView hands it
 * the list and asks for the first refresh. onDestroy releases the presenter's service binding
 * before the fragment is torn down. Clicks on the button are passed to presenter.loadAllData, and
 * the presenter calls back through the setters here to change the date text, the button and the
 * spinner.
 */
package com.tellalio.android.argus.insights.totals;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tellalio.android.argus.R;

public class TotalInsightsFragment extends Fragment implements TotalInsightsScreen{
	// Private attributes

	private TextView includesDataSince;
	private Button loadMoreData;
	private View spinner;

	private TotalInsightsPresenter presenter;

	// Public methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		presenter = new TotalInsightsPresenter(this);
		presenter.onCreate();
	}

	@Override
	public void onDestroy() {
		presenter.onDestroy();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_total_insights, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.totals_list);
        presenter.setUpList(recyclerView);

		loadMoreData = (Button) view.findViewById(R.id.btn_load_all_data);
		loadMoreData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.loadAllData();
			}
		});

		includesDataSince = (TextView) view.findViewById(R.id.txt_includes_data);
		spinner = view.findViewById(R.id.spinner);

		// Must run after the views are looked up, because refresh writes into includesDataSince,
		// loadMoreData and spinner, which are null before this point.
		presenter.onCreateView();

		return view;
	}

	@Override
	public void setIncludesDataSince(String oldestKnownDate) {
		// The string resource is a format pattern whose placeholder receives the formatted date,
		// or "?" when no date is known.
		String includesData = String.format(getString(R.string.includes_data_since), oldestKnownDate);
		includesDataSince.setText(includesData);
	}

	@Override
	public void setLoadButtonEnabled(boolean enabled) {
		loadMoreData.setEnabled(enabled);
	}

	@Override
	public void setLoadButtonCaption(@StringRes int buttonMessageCaptionResId) {
		String buttonCaption = getString(buttonMessageCaptionResId);
		loadMoreData.setText(buttonCaption);
	}

	@Override
	public void showSpinner(boolean visibility) {
		// Spinner and button swap places: while loading, the spinner shows and the button is GONE,
		// and the reverse otherwise.
		int spinnerVisibility = visibility ? View.VISIBLE : View.GONE;
		int buttonVisibility = visibility ? View.GONE : View.VISIBLE;
		spinner.setVisibility(spinnerVisibility);
		loadMoreData.setVisibility(buttonVisibility);
	}
}
