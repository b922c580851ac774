package com.tellalio.android.argus.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalio.android.argus.R;

/**
 * Dialog with a single text field whose text is kept in mEditTextValue across recreation; it can
 * also be embedded as a plain fragment.
 */
public class EditTextDialogFragment extends DialogFragment {

    public static final String ARGUMENT_TITLE = "TITLE";
    public static final String ARGUMENT_POSITIVE_BUTTON = "POSITIVE BUTTON";
    public static final String ARGUMENT_NEGATIVE_BUTTON = "NEGATIVE BUTTON";
    public static final String ARGUMENT_EDIT_TEXT_ERROR = "EDIT TEXT ERROR";
    public static final String ARGUMENT_EDIT_TEXT_HINT = "EDIT TEXT HINT";
    public static final String ARGUMENT_EDIT_TEXT_INITIAL_CONTENT = "EDIT TEXT INITIAL CONTENT";
    public static final String ARGUMENT_EDIT_TEXT_INPUT_TYPE = "EDIT TEXT INPUT TYPE";

    /**
     * Activities and Fragments implementing this interface will be notified with the result of the dialog
     */
    public interface Listener {
        /**
         * A button of the dialog has been clicked
         * @param fragment The dialog fragment creating the dialog
         * @param whichButton The button ID of the clicked button
         */
        void onEditTextDialogFragmentButtonClick(EditTextDialogFragment fragment, int whichButton);

        /**
         * The dialog has been cancelled
         * @param fragment The dialog fragment creating the dialog
         */
        void onEditTextDialogFragmentCancel(EditTextDialogFragment fragment);

        /**
         * The dialog has been dismissed
         * @param fragment The dialog fragment creating the dialog
         */
        void onEditTextDialogFragmentDismiss(EditTextDialogFragment fragment);
    }

    private Listener mFragmentListener;
    private DialogInterface.OnClickListener mDialogInterfaceOnClickListener;
    private TextWatcher mEditTextWatcher;
    private TextView.OnEditorActionListener mOnEditorActionListener;

    private TextView mErrorTextView;
    private EditText mEditText;

    private CharSequence mEditTextValue;

    /**
     * Creates a new instance of this dialog
     * @param editTextInitialContent The text that will be shown in the dialog's EditText, can be null
     * @param editTextHint The hint that will be shown in the dialog's EditText, can be null
     * @param editTextError The error message that will be shown in the dialog's TextView, can be null
     * @param editTextInputType The InputType to apply to this EditText
     * @param titleResourceId The title of the dialog, can be null
     * @param positiveButtonLabelResourceId If not null, the dialog shows a positive button
     * @param negativeButtonLabelResourceId If not null, the dialog shows a negative button
     * @return The instance of the dialog
     */
    public static EditTextDialogFragment newInstance(CharSequence editTextInitialContent,
                                                     CharSequence editTextHint,
                                                     CharSequence editTextError,
                                                     int editTextInputType,
                                                     CharSequence titleResourceId,
                                                     CharSequence positiveButtonLabelResourceId,
                                                     CharSequence negativeButtonLabelResourceId) {
        Bundle arguments = new Bundle();
        if (editTextInitialContent != null) {
            arguments.putCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT, editTextInitialContent);
        }
        if (editTextHint != null) {
            arguments.putCharSequence(ARGUMENT_EDIT_TEXT_HINT, editTextHint);
        }
        if (editTextError != null) {
            arguments.putCharSequence(ARGUMENT_EDIT_TEXT_ERROR, editTextError);
        }
        arguments.putInt(ARGUMENT_EDIT_TEXT_INPUT_TYPE, editTextInputType);
        if (titleResourceId != null) {
            arguments.putCharSequence(ARGUMENT_TITLE, titleResourceId);
        }
        if (positiveButtonLabelResourceId != null) {
            arguments.putCharSequence(ARGUMENT_POSITIVE_BUTTON, positiveButtonLabelResourceId);
        }
        if (negativeButtonLabelResourceId != null) {
            arguments.putCharSequence(ARGUMENT_NEGATIVE_BUTTON, negativeButtonLabelResourceId);
        }

        EditTextDialogFragment dialog = new EditTextDialogFragment();
        dialog.setArguments(arguments);

        return dialog;
    }


    /**
     * Sets the listener that will be notified of the outcome of the dialog
     * @param listener The listener
     */
    public void setListener(Listener listener) {
        this.mFragmentListener = listener;
    }

    /**
     * Returns the listener that will be notified of the outcome of the dialog
     * @return The listener
     */
    public Listener getListener() {
        return mFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the initial content argument; both reuse the same key.
        mEditTextValue = savedInstanceState != null ? savedInstanceState.getCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT) : ((getArguments() != null) ? getArguments().getCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT) : null);

        mDialogInterfaceOnClickListener = (dialog, which) -> onDialogButtonClick(dialog, which);

        mEditTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept as a String copy so the value survives after the EditText is destroyed.
                mEditTextValue = s.toString();
            }
        };

        mOnEditorActionListener = (v, actionId, event) -> {
            // Any editor action, not only "done", is reported as a positive button click, with a
            // null dialog, and the dialog is not dismissed by this.
            onDialogButtonClick(null, AlertDialog.BUTTON_POSITIVE);
            return true;
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When shown as a dialog the view comes from onCreateDialog, so inflating here too would
        // create a second view.
        return (getShowsDialog()) ? super.onCreateView(inflater, container, savedInstanceState) :
                inflateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        CharSequence title = (getArguments() != null) ? getArguments().getCharSequence(ARGUMENT_TITLE, null) : null;
        CharSequence positiveButtonLabel = (getArguments() != null) ? getArguments().getCharSequence(ARGUMENT_POSITIVE_BUTTON, null) : null;
        CharSequence negativeButtonLabel = (getArguments() != null) ? getArguments().getCharSequence(ARGUMENT_NEGATIVE_BUTTON, null) : null;
        // Inflating with the builder's context gives the view the dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        View root = inflateView((LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), null, savedInstanceState);
        builder.setView(root);
        builder.setTitle(title);
        if (positiveButtonLabel != null) {
            // The label argument decides whether the button exists and supplies its text.
            builder.setPositiveButton(positiveButtonLabel, mDialogInterfaceOnClickListener);
        }
        if (negativeButtonLabel != null) {
            builder.setNegativeButton(negativeButtonLabel, mDialogInterfaceOnClickListener);
        }
        AlertDialog dialog = builder.create();
        return dialog;
    }

    private View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_edit_text, container, false);

        mErrorTextView = (TextView) root.findViewById(R.id.text_view_error);
        CharSequence errorMessage =  (getArguments() != null) ? getArguments().getCharSequence(ARGUMENT_EDIT_TEXT_ERROR, null) : null;
        mErrorTextView.setText(errorMessage);
        mErrorTextView.setVisibility((errorMessage != null) ? View.VISIBLE : View.GONE);

        mEditText = (EditText) root.findViewById(R.id.edit_text);

        // the text is restored from the fragment's own saved state below
        mEditText.setSaveEnabled(false);

        mEditText.setText((savedInstanceState != null)?savedInstanceState.getCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT, null):(getArguments() != null) ? getArguments().getCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT, null) : null);
        mEditText.setHint((getArguments() != null) ? getArguments().getCharSequence(ARGUMENT_EDIT_TEXT_HINT, null) : null);
        // Added after setText, so the initial text does not pass through the watcher;
        // mEditTextValue already holds it from onCreate.
        mEditText.addTextChangedListener(mEditTextWatcher);
        mEditText.setOnEditorActionListener(mOnEditorActionListener);
        // Input type 0 is used when there are no arguments.
        mEditText.setInputType((getArguments() != null) ? getArguments().getInt(ARGUMENT_EDIT_TEXT_INPUT_TYPE, 0) : 0);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null value is not saved, so after recreation the initial content argument is used
        // again.
        if (mEditTextValue != null) {
            outState.putCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT, mEditTextValue);
        }
    }

    /**
     * A button of the dialog has been clicked
     * @param dialogInterface The dialog being clicked
     * @param which The button ID of the clicked button
     */
    protected void onDialogButtonClick(DialogInterface dialogInterface, int which) {
        // The listener is set only by code, not restored, so after recreation it is null until
        // setListener is called again.
        if (mFragmentListener != null) {
            mFragmentListener.onEditTextDialogFragmentButtonClick(this, which);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mFragmentListener != null) {
            mFragmentListener.onEditTextDialogFragmentCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mFragmentListener != null) {
            mFragmentListener.onEditTextDialogFragmentDismiss(this);
        }
    }

    public CharSequence getEditTextValue() {
        return mEditTextValue;
    }
}
