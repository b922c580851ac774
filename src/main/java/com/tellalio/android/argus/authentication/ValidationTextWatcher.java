/*
 * Enables the sign-in layout only while every watched EditText holds text; otherwise it disables
 * it, makes it unclickable and gives it a different background color.
 */
package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Globals;

public class ValidationTextWatcher implements TextWatcher {
    private final LinearLayout mSignIn;
    private final Context mContext;
    private final EditText[] mEditTexts;

    ValidationTextWatcher(LinearLayout mSignIn, Context context, EditText...mEditText) {
        this.mSignIn = mSignIn;
        this.mContext = context;
        this.mEditTexts = mEditText;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    /**
     * Ignores the edited text and rechecks all watched fields, so one instance can be attached to
     * each of them.
     */
    @Override
    public void afterTextChanged(Editable s) {
        boolean isEmpty = false;
        for (EditText values : mEditTexts) {
            // The loop does not stop at the first empty field; the disable steps repeat for each
            // empty field.
            if (values.length() == 0) {
                Globals.changeDrawableBackground(mSignIn, mContext, R.color.blue_background_color);
                mSignIn.setEnabled(false);
                mSignIn.setClickable(false);
                isEmpty = true;
            }
        }
        // Reached only when no field is empty, including when no fields were given.
        if(!isEmpty){
            Globals.changeDrawableBackground(mSignIn, mContext, R.color.buttonColor);
            mSignIn.setEnabled(true);
            mSignIn.setClickable(true);
        }
    }
}
