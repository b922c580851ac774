/*
 * Full-screen editor for a single custom tag that hands the typed text back to the hosting
 * activity. Tapping the check icon in the toolbar sets the activity result to RESULT_OK with the
 * text under CUSTOM_TAG_KEY, then finishes. The back arrow finishes without setting a result here.
 * The soft keyboard is shown on resume and hidden on pause, so it follows the fragment's
 * visibility.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class AddCustomTagFragment extends Fragment {

	/**
	 * Extra key under which the accept handler stores the tag text in the result Intent.
	 */
	public static final String CUSTOM_TAG_KEY = "CUSTOM_TAG_KEY";
	private EditText editText;
	private CenteredCustomFontView acceptTag;

	public static AddCustomTagFragment newInstance() {
		AddCustomTagFragment fragment = new AddCustomTagFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.fragment_add_custom_tag, container, false);
		// The toolbar's notification slot is reused as the accept button and shows the check icon
		// in both its normal and checked states.
		acceptTag = (CenteredCustomFontView) view.findViewById(R.id.main_menu_toolbar_notification);
		acceptTag.setText(MaterialDesignIconMap.getInstance().get("check"));
		acceptTag.setTextChecked(MaterialDesignIconMap.getInstance().get("check"));
		editText = (EditText) view.findViewById(R.id.fragment_add_tag_custom_edit_text);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.main_menu_toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ContextUtils.isAttachedToNotFinishing(AddCustomTagFragment.this)) {
					getActivity().finish();
				}
			}
		});
		ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(getActivity(), R.color.settings_activity_toolbar_text_color));
		acceptTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = getActivity();
				// A fragment without an activity, or one that is detached, ignores the tap.
				if (activity != null && !isDetached()) {
					// String.valueOf turns the Editable into a String; the text is passed on as
					// typed, without trimming, and may be empty.
					final String text = String.valueOf(editText.getText());
					final Intent returnIntent = new Intent();
					returnIntent.putExtra(CUSTOM_TAG_KEY, text);
					activity.setResult(Activity.RESULT_OK, returnIntent);
					activity.finish();
				}
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Puts the cursor after any text the field already holds.
		editText.setSelection(editText.getText().length());
	}

	@Override
	public void onResume() {
		super.onResume();
		// editText is null when no view has been created, so the keyboard call is skipped.
		if (editText != null) {
			KeyboardUtils.showSoftKeyboard(editText);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (editText != null) {
			KeyboardUtils.hideSoftKeyboard(editText);
		}
	}
}
