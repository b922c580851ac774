/*
 * Shows a dialog without a title bar for editing a check-in note, and reports the edited text to a
 * target fragment. It is built either from a check-in, whose note prefills the field, or from a
 * plain note string. onCreate reads both argument keys, and onCreateView uses the check-in's note
 * when a check-in was given. The receiver is taken in onAttach from getTargetFragment only when it
 * implements ReturnValueFromAddNoteDialogFragment, and is cleared in onDetach. OK passes the text
 * to that receiver; both buttons then hide the keyboard and dismiss.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.KeyboardUtils;

public class AddNoteDialogFragment extends DialogFragment {

	private EditText editText;
	private View cancel;
	private View ok;

	/**
	 * Argument key for the parcelable check-in given to the first factory.
	 */
	public static final String CHECK_IN_KEY = "CHECK_IN_KEY";
	private ICheckIn checkIn;
	private ReturnValueFromAddNoteDialogFragment parent;
	/**
	 * Prefill text, taken from the "Notes" argument, or replaced by the check-in's note in
	 * onCreateView.
	 */
	String note;

	public static AddNoteDialogFragment newInstance(ICheckIn checkIn) {
		AddNoteDialogFragment fragment = new AddNoteDialogFragment();
		final Bundle args = new Bundle();
		args.putParcelable(CHECK_IN_KEY, checkIn);
		fragment.setArguments(args);
		return fragment;
	}

	public static AddNoteDialogFragment newInstance(String note) {
		AddNoteDialogFragment fragment = new AddNoteDialogFragment();
		final Bundle args = new Bundle();
		// Stored under the literal "Notes" key, which onCreate reads back; no check-in is set, so
		// the note stays as given.
		args.putString("Notes",note);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both factories set arguments, so getArguments is non-null on those paths. The key the
		// other factory never sets reads back as null.
		checkIn = (ICheckIn) getArguments().getParcelable(CHECK_IN_KEY);
		note = getArguments().getString("Notes");
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Requested on the fresh dialog before any content is set, because a window feature cannot
		// be requested afterwards.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_fragment_add_note, container, false);
		cancel = view.findViewById(R.id.dialog_fragment_add_tags_cancel);
		ok = view.findViewById(R.id.dialog_fragment_add_tags_ok);
		editText = (EditText) view.findViewById(R.id.dialog_fragment_add_note_edittext);
		if(checkIn!=null) {
			// A null check-in note becomes an empty string; when a check-in is present the "Notes"
			// argument is ignored.
			note = checkIn.getNote() == null ? "" : checkIn.getNote();
		}
		editText.setText(note);

		final SpannableString s = new SpannableString(getResources()
				.getString(R.string.dialog_fragment_add_note_edittext_hint));
		// The hint is drawn at 80% of the text size and in the hint color across its full length.
		s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(),R.color.hint_color))
				, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		editText.setHint(s);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a target fragment that implements the callback is kept; otherwise OK still
		// dismisses but reports nothing.
		if (getTargetFragment() instanceof ReturnValueFromAddNoteDialogFragment) {
			parent = (ReturnValueFromAddNoteDialogFragment) getTargetFragment();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps a detached dialog from calling into its old target.
		parent = null;
	}

	@Override
	public void onResume() {
		super.onResume();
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

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editText != null) {
					KeyboardUtils.hideSoftKeyboard(editText);
				}
				dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text reaches the receiver before dismiss, while the dialog is still
				// attached.
				if (parent != null && editText != null && editText.getText() != null) {
					parent.getNote(editText.getText().toString());
				}
				if (editText != null) {
					KeyboardUtils.hideSoftKeyboard(editText);
				}
				dismiss();
			}
		});
		// Places the cursor after the prefilled note.
		editText.setSelection(editText.getText().length());
	}

	public interface ReturnValueFromAddNoteDialogFragment {
		/**
		 * Receives the field's text when OK is tapped; it is not called if no receiver was
		 * attached.
		 */
		void getNote(String text);
	}
}
