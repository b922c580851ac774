/*
 * Drives the reports screen. onCreate starts a user profile retrieval, and its callback
 * onRetrieved builds the archived-reports collection, fills the settings fragment with profile
 * fields and a month-of-report option, and wires the paged reports list when a screen is attached.
 * attach and detach bind and unbind the ReportsScreen, re-registering data watchers so the adapter
 * and empty-state caption follow the collection. generateReport requests a report for the month
 * held by SelectedMonth, which the month picker result updates; after a success the list is
 * reloaded after a delay. onCreate reads its context through the attached screen, so attach must
 * run first for SettingsHelper to get a non-null context.
 */
package com.tellalio.android.argus.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.settings.MonthPickerActivity;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.List;

import junit.framework.Assert;

import android.support.v7.widget.LinearLayoutManager;

public class ReportsPresenter implements UserProfileRetriever.UserRetrieveListener {
	private static final String LOG_TAG = ReportsPresenter.class.getSimpleName();
	/**
	 * Delay after requesting a new report before the list of reports is reloaded,
	 * so that the server has time to process the request.
	 */
	private static final int DELAY_TO_RELOAD_REPORTS_MS = 5000;

	private final App app;
	private ReportsScreen screen;
	private SettingsHelper settingsHelper;
	/**
	 * Null until onRetrieved runs; attach uses it to tell whether the profile has arrived yet.
	 */
	private ArchivedReportsCollection archivedReports;
	/**
	 * Created only by setUpArchivedReportsList; non-null means the list is already wired and a
	 * re-attach only needs its watchers re-added.
	 */
	private ArchivedReportsAdapter mAdapter;
	private UserProfileRetriever mUserProfileRetriever;
	/**
	 * Holds the month sent with generateReport; starts at the current month until the picker or
	 * preselected value changes it.
	 */
	private SelectedMonth selectedMonth = new SelectedMonth();
	/**
	 * Kept by onCreate because the profile retrieval completes later, and onRetrieved needs this
	 * value to fill the month option.
	 */
	private MonthAndYear preselectedValue;

	public ReportsPresenter(@NonNull App app) {
		Assert.assertNotNull("app", app);
		this.app = app;
	}

	@Override
	public void onRetrieved(@NonNull UserProfile profile) {
		// The collection is built from the profile held by settingsHelper, not from the callback
		// argument.
		archivedReports = new ArchivedReportsCollection(app, settingsHelper.getUserProfile());
		setUpUserData(preselectedValue);
		// A retrieval that completes after detach() leaves the list to be set up by attach().
		if (isAttached()) {
			setUpArchivedReportsList();
		}
	}

	public void attach(@NonNull ReportsScreen screen) {
		Assert.assertNotNull("screen", screen);
		this.screen = screen;
		// If the profile has not arrived yet, onRetrieved does the list setup instead.
		if (archivedReports != null) {
			if (mAdapter == null) {
				setUpArchivedReportsList();
			} else {
				// attach() also runs on every onResume, so watchers are cleared before re-adding.
				archivedReports.clearDataWatchers();
				addDataWatchers();
			}
		}
	}

	public void detach() {
		if (archivedReports != null) {
			// Clearing watchers stops the adapter and caption watcher, which touch the screen's
			// views, from being updated while no screen is attached.
			archivedReports.clearDataWatchers();
		}
		this.screen = null;
	}

	public void generateReport() {
		ReportRequester requester = new ReportRequester(app, selectedMonth.selectedValue);
		// While the profile is still pending or missing, the request is skipped without any
		// message.
		if (settingsHelper != null && settingsHelper.getUserProfile() != null) {
			requester.requestNewReport(settingsHelper.getUserProfile(), createGenerateReportCallback());
		}
	}

	public void onGenerateReportDatePickResult(int requestCode, int resultCode, Intent data) {
		// Results from other requests or from a cancelled picker are ignored.
		if (requestCode != MonthPickerActivity.REQUEST_CODE || resultCode != Activity.RESULT_OK) {
			return;
		}
		MonthAndYear monthAndYear = MonthAndYear.fromIntent(data);
		if (monthAndYear == null) {
			String errorMessage = "Date picker dialog did not pass any results, even though user seems to have tapped OK. Implementation error?";
			Log.e(LOG_TAG, errorMessage);
		} else {
			selectedMonth.setValue(monthAndYear);
		}
	}

	private void setUpUserData(MonthAndYear preselectedValue) {
		if (!isAttached()) {
			//data is not displayed, so no reason to set up it's data
			return;
		}
		SettingsFragment settings = screen.getSettingsFragment();
		if (settings != null) {
			settingsHelper.addEditableFullName(settings);
			settingsHelper.addEditableEmail(settings);
			settingsHelper.addBirthDay(settings);
			settingsHelper.addGender(settings);
			settings.setOnOptionValueChangeListener(settingsHelper);
			//open date picker on report date
			int arbitraryLargeOptionId = 1024;
			View view = settings.addOptionWithTextValue(arbitraryLargeOptionId,
					true,
					getContext().getString(R.string.reports_month_of_report_headline),
					preselectedValue.toFormattedString(),
					Uri.EMPTY);
			// Tapping the option opens the month picker, whose result comes back through
			// onGenerateReportDatePickResult.
			view.setOnClickListener(v -> openMonthPicker());
			View selectedDate = view.findViewById(R.id.text_view_value);
			if (selectedDate instanceof TextView) {
				TextView selectedDateTextView = (TextView) selectedDate;
				// Any failure looking up the color is swallowed, leaving the view's default text
				// color.
				try {
					selectedDateTextView.setTextColor(ContextCompat.getColor(screen.getContext(),
							R.color.report_selected_month));
				} catch (Throwable e) {
					/*ignored intentionally*/
				}
				// Linking the TextView makes SelectedMonth show its current value now and on every
				// later setValue.
				selectedMonth.setTextView(selectedDateTextView);
			}
			selectedDate.requestFocus();
			selectedMonth.setValue(preselectedValue);
		}
	}

	private void openMonthPicker() {
		List<MonthAndYear> availableMonths = getAvailableMonths();
		// Available months come from the check-ins database; with none, the picker is not started.
		if (availableMonths.isEmpty()) {
			String errorMessage = "No available months detected. It should never happen - there must have been at least one checkin that could be included in an insights report." +
					" Otherwise we wouldn't be able to navigate to this screen at all. " +
					"Month picker not opened so as to prevent a crash." +
					"Most likely an implementation error";

			Log.e(LOG_TAG, errorMessage);
			return;
		}
		Context context = screen.getContext();
		if (context instanceof Activity) {
			MonthPickerActivity.startForResult((Activity) context, availableMonths, null);
		} else {
			Log.w(LOG_TAG, "Context of the screen is not an Activity - month picker not opened");
		}

	}

	private List<MonthAndYear> getAvailableMonths() {
		CheckInsDatabase database = new CheckInsDatabase();
		return database.getAvailableCheckins(app);
	}


	private boolean isAttached() {
		return screen != null;
	}

	public void onCreate(MonthAndYear preselectedValue) {
		this.preselectedValue = preselectedValue;
		settingsHelper = new SettingsHelper(getContext());
		mUserProfileRetriever = new UserProfileRetriever(settingsHelper);
		mUserProfileRetriever.setRetrieveListener(this);
		mUserProfileRetriever.retrieve(UserProfileSources.LOGGED);
	}

	public void onResume() {
		// Re-enables item clicks that onArchivedReportClicked disabled, so items work again after
		// returning from the share flow.
		setClickPreviousItemsEnabled(true);
	}

	private void setUpArchivedReportsList() {
		RecyclerView list = screen.getReportsList();
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		list.setLayoutManager(layoutManager);
		mAdapter = new ArchivedReportsAdapter(getContext(), archivedReports, data -> onArchivedReportClicked(data));
		list.setAdapter(mAdapter);
		// Reaching the bottom of the main scroll view pages in older reports.
		screen.getMainScrollView().setOnBottomReachedListener(() -> {
			archivedReports.loadOlder();
		});
		addDataWatchers();
		archivedReports.setFailureListener(createFailedToFetchPreviousReportsCallback());
		// Watchers and the failure listener are registered before the first load so they see its
		// result.
		archivedReports.loadLatest();
	}

	private void addDataWatchers() {
		archivedReports.addDataWatcher(mAdapter);
		// On every data change the caption is hidden when reports exist and shows the
		// no-prior-reports text when the collection is empty.
		archivedReports.addDataWatcher(() -> {
			updateNoArchivedReportsCaption(archivedReports.isEmpty() ? ArchivedReportsListState.NO_DATA :
					ArchivedReportsListState.DATA_PRESENT);
		});
	}

	private void updateNoArchivedReportsCaption(ArchivedReportsListState state) {
		TextView noArchivedReportsCaption = screen.getNoArchivedReportsCaption();
		switch (state) {
			case DATA_PRESENT:
				noArchivedReportsCaption.setVisibility(View.GONE);
				break;
			case NO_DATA:
			// Both empty states show the caption; only its text differs.
			case NO_DATA_DUE_TO_FAILURE:
				noArchivedReportsCaption.setText(state == ArchivedReportsListState.NO_DATA ?
						R.string.no_prior_reports_generated : R.string.no_prior_reports_could_be_loaded);
				noArchivedReportsCaption.setVisibility(View.VISIBLE);
		}

	}

	private Context getContext() {
		return isAttached() ? screen.getContext() : null;
	}

	private void setClickPreviousItemsEnabled(boolean enabled) {
		if (mAdapter != null) {
			mAdapter.setClickItemsEnabled(enabled);
		}
	}

	private void onArchivedReportClicked(ReportData archivedReport) {
		// Clicks stay disabled until onResume, so a second tap cannot start another share
		// meanwhile.
		mAdapter.setClickItemsEnabled(false);
		ArchivedReportSharer sharer = new ArchivedReportSharer(screen.getContext(), app);
		sharer.share(archivedReport);
	}

	private void apiFailed(APIRequest<List<ReportData>> request, APIException exception) {
		// Failures are only passed to the resolver when the screen's context is a
		// FragmentActivity.
		if (screen.getContext() instanceof FragmentActivity) {
			ExceptionHandlerResolver.resolveApiFailure((FragmentActivity) screen.getContext(), request, exception, null);
		}
	}

	private API.OnAPIAsyncResponse<List<ReportData>> createFailedToFetchPreviousReportsCallback() {
		return new API.OnAPIAsyncResponse<List<ReportData>>() {
			@Override
			public void onAPIRequestSuccess(APIRequest<List<ReportData>> request,
											List<ReportData> response) {
			}

			@Override
			public void onAPIRequestFailure(APIRequest<List<ReportData>> request,
											APIException exception) {
				if (!isAttached()) {
					return;
				}
				apiFailed(request, exception);
				// The failure caption appears only when nothing was loaded, so a failed older page
				// leaves the reports already shown.
				if (archivedReports.isEmpty()) {
					updateNoArchivedReportsCaption(ArchivedReportsListState.NO_DATA_DUE_TO_FAILURE);
				}
			}
		};
	}

	private API.OnAPIAsyncResponse<List<ReportData>> createGenerateReportCallback() {
		return new API.OnAPIAsyncResponse<List<ReportData>>() {

			@Override
			public void onAPIRequestSuccess(APIRequest<List<ReportData>> request,
											List<ReportData> response) {
				if (!isAttached()) {
					return;
				}
				// The reload runs whether or not a share link came back, giving the server time to
				// list the new report.
				reloadReportsListAfter(DELAY_TO_RELOAD_REPORTS_MS);
				// The first report in the response decides: with a share link it is opened full
				// screen, otherwise the screen shows a confirmation.
				if (response.get(0).getShareLink() != null) {
					FullScreenWebViewActivity.start(Uri.parse(response.get(0).getShareLink()), false);
				} else {
					screen.showReportSuccessfullyRequested();
				}
			}

			@Override
			public void onAPIRequestFailure(APIRequest<List<ReportData>> request,
											APIException exception) {
				if (!isAttached()) {
					return;
				}
				apiFailed(request, exception);
			}
		};
	}

	private void reloadReportsListAfter(int delay) {
		screen.postDelayed(() -> {
			// Checked again when the delay ends, since the screen may have been detached during
			// it.
			if (isAttached()) {
				archivedReports.loadLatest();
			}
		}, delay);
	}

	/**
	 * Keeps the chosen month and its optional TextView in step; the value can be set before any
	 * view exists and is shown once one is linked.
	 */
	private class SelectedMonth {
		private TextView view;
		private MonthAndYear selectedValue = MonthAndYear.now();

		public void setValue(MonthAndYear value) {
			selectedValue = value;
			if (view != null) {
				view.setText(value.toFormattedString());
			}
		}

		public void setTextView(TextView textView) {
			view = textView;
			setValue(selectedValue);
		}
	}

	/**
	 * Selects whether the empty-state caption is hidden and, if shown, which text it uses.
	 */
	private enum ArchivedReportsListState {
		DATA_PRESENT,
		NO_DATA,
		NO_DATA_DUE_TO_FAILURE
	}
}
