/*
 * Lets the user pick a duration as hours (0–299) and minutes (0–59) and reports it in
 * milliseconds. The duration lives in mValue, which is set by setValue, kept current by the
 * pickers' change listener, and saved to and restored from the instance-state bundle; the pickers
 * only mirror it. setValue may run before the view exists: setValueIntoPickers then skips the null
 * pickers, and onCreateView copies mValue in later. Tapping the done view hands mValue to the
 * listener and dismisses the dialog.
 */
package com.tellalio.android.argus.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.tellalio.android.argus.R;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class DurationPickerDialogFragment extends DialogFragment {

    public interface OnDurationSetListener {
        void onDurationSet(DurationPickerDialogFragment fragment, long duration);
    }

    /**
     * A null initial value becomes 30 minutes, i.e. 1,800,000 ms. The pickers do not exist yet, so
     * setValue only stores the value.
     */
    public static DurationPickerDialogFragment newInstance(OnDurationSetListener listener, Long initialValue) {
        DurationPickerDialogFragment fragment = new DurationPickerDialogFragment();
        fragment.setOnDurationSetListener(listener);
        if (initialValue != null) {
            fragment.setValue(initialValue);
        } else {
            fragment.setValue(TimeUnit.MINUTES.toMillis(30L));
        }
        return fragment;
    }

    private static final String SAVE_INSTANCE_KEY_VALUE = "Value";

    private OnDurationSetListener mOnDurationSetListener;

    private long mValue;

    private View mRootView;

    private NumberPicker mHoursNumberPicker;

    private NumberPicker mMinutesNumberPicker;

    private View mDoneActionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reading with mValue as the default keeps the current value when the bundle lacks the
            // key.
            mValue = savedInstanceState.getLong(SAVE_INSTANCE_KEY_VALUE, mValue);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setValue(long value) {
        mValue = value;
        setValueIntoPickers(mValue);
    }

    public long getValue() {
        return mValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Android requires requestFeature to be called before the window's content is set, so this
        // must come before the dialog gets its view; it removes the title area.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mRootView = inflater.inflate(R.layout.fragment_dialog_duration_picker, container, false);

        mHoursNumberPicker = (NumberPicker) mRootView.findViewById(R.id.number_picker_hours);
        // the pickers are filled from mValue, which is saved and restored separately
        mHoursNumberPicker.setSaveEnabled(false);

        mMinutesNumberPicker = (NumberPicker) mRootView.findViewById(R.id.number_picker_minutes);
        mMinutesNumberPicker.setSaveEnabled(false);

        mDoneActionView = mRootView.findViewById(R.id.action_done);

        mHoursNumberPicker.setMinValue(0);
        // With minutes capped at 59, the largest duration that can be picked is 299 h 59 min.
        mHoursNumberPicker.setMaxValue(299);
        fixThePicker(mHoursNumberPicker);

        // The hours wheel stops at 0 and 299 instead of jumping between them. The minutes wheel
        // keeps the default wrapping, and a wrap does not carry into the hours.
        mHoursNumberPicker.setWrapSelectorWheel(false);

        mHoursNumberPicker.setOnValueChangedListener(mOnNumberPickerValueChangeListener);

        mMinutesNumberPicker.setMinValue(0);
        mMinutesNumberPicker.setMaxValue(59);
        fixThePicker(mMinutesNumberPicker);

        mMinutesNumberPicker.setOnValueChangedListener(mOnNumberPickerValueChangeListener);

        // Copies mValue, possibly restored in onCreate, into the freshly created pickers.
        setValueIntoPickers(mValue);

        mDoneActionView.setOnClickListener(mOnDoneActionClickListener);

        return mRootView;
    }

    // Clears the input filters of the picker's internal text field and makes it non-focusable;
    // failures of the reflective access are ignored
    private void fixThePicker(NumberPicker picker) {
        try {
            // Reads NumberPicker's private text field by name. Any failure, including a missing
            // field or a failed cast, is caught below, and the picker is then left unchanged.
            Field mInputTextField = NumberPicker.class.getDeclaredField("mInputText");
            mInputTextField.setAccessible(true);
            EditText mInputTextView = (EditText)mInputTextField.get(picker);
            mInputTextView.setFilters(new InputFilter[]{});
            mInputTextView.setFocusable(false);
        } catch(Throwable t) {

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the pickers null, setValueIntoPickers does nothing and getValueFromPickers falls
        // back to mValue until a new view is created.
        mRootView = null;
        mMinutesNumberPicker = null;
        mHoursNumberPicker = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SAVE_INSTANCE_KEY_VALUE, mValue);
    }

    private void setValueIntoPickers(long value) {
        // Seconds and milliseconds are dropped. For example, 5,430,000 ms is 90 minutes, which
        // gives hours 1 and minutes 30.
        int timestampInMinutes = (int)(value / (1000L * 60));
        int hours = (timestampInMinutes / 60);
        int minutes = (timestampInMinutes % 60);

        if (mHoursNumberPicker != null) {
            mHoursNumberPicker.setValue(hours);
        }

        if (mMinutesNumberPicker != null) {
            mMinutesNumberPicker.setValue(minutes);
        }
    }

    private long getValueFromPickers() {
        long value = 0;
        // With no view, the stored value is returned unchanged. Otherwise 1 h 30 min gives
        // 1,800,000 + 3,600,000 = 5,400,000 ms.
        if (mMinutesNumberPicker == null && mHoursNumberPicker == null) {
            value = mValue;
        } else {
            if (mMinutesNumberPicker != null) {
                value += (mMinutesNumberPicker.getValue() * (1000L * 60));
            }
            if (mHoursNumberPicker != null) {
                value += (mHoursNumberPicker.getValue() * (1000L * 60 * 60));
            }
        }

        return value;
    }

    private View.OnClickListener mOnDoneActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnDurationSetListener != null) {
                // Reports mValue rather than reading the pickers. This is enough because every
                // picker change has already updated mValue.
                mOnDurationSetListener.onDurationSet(DurationPickerDialogFragment.this, getValue());
            }
            dismiss();
        }
    };

    private NumberPicker.OnValueChangeListener mOnNumberPickerValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Rebuilds the total from both pickers on any change, so a change of hours alone keeps
            // the current minutes.
            mValue = getValueFromPickers();
        }
    };

    public void setOnDurationSetListener(OnDurationSetListener onDurationSetListener) {
        this.mOnDurationSetListener = onDurationSetListener;
    }
}
