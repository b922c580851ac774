/*
 * Runs a sign-up screen that reads an email, a password and a repeated password, checks them, and
 * then starts a background task that signs the user up and fetches the profile before reporting to
 * the host activity through Listener. The fragment is retained across activity recreation, so the
 * task can outlive the view. RetainedSavedState carries typed text from onDestroyView to the next
 * onCreateView. It also keeps a result that arrives while no listener is attached until onAttach
 * can deliver it. mSignUpTask doubles as the in-flight flag: it is set when a request starts and
 * cleared when the task finishes or is cancelled.
 */
package com.tellalio.android.argus.authentication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Globals;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;

import junit.framework.Assert;

public class SignUpFragment extends Fragment {

    /**
     * Logging tag used in this class.
     */
    private static final String LOG_TAG = "SignUpFragment";

    /**
     * Lives as long as the retained fragment; each field is filled in one lifecycle callback and
     * read and nulled in another.
     */
    private RetainedSavedState mRetainedSavedState           = new RetainedSavedState();
    /**
     * Non-null only while a sign-up request is running; onCreateView reads it to restore the
     * progress state after recreation.
     */
    private UserSignUpTask     mSignUpTask                   = null;
    private EditText           mPasswordEditText;
    private EditText           mRepeatPasswordEditText;
    private EditText           mEmailEditText;
    /**
     * Host activity when it implements Listener, otherwise null; every use checks for null because
     * a result can arrive between onDetach and the next onAttach.
     */
    private Listener           mListener;
    private View               mProgressView;
    private ViewGroup          mSignUpFormView;
    private LinearLayout       mSignUp;

    private TextView.OnEditorActionListener mOnPasswordEditorActionListener;
    private View.OnClickListener            mOnSignUpClickListener;
    private View.OnClickListener            mOnDisclaimerClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, including mSignUpTask and mRetainedSavedState, when the activity is
        // recreated, so a running task reports into the new activity.
        setRetainInstance(true);
        mOnPasswordEditorActionListener = (textView, actionId, keyEvent) -> {
            // The sign-up action id, IME Done, a null key event or an Enter key-down all submit;
            // returning true consumes the event, and any other key returns false so default
            // handling goes on.
            if (actionId == R.id.action_sign_up || actionId == EditorInfo.IME_ACTION_DONE || keyEvent == null ||
                    (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                attemptSignUp();
                return true;
            }
            return false;
        };

        mOnSignUpClickListener = view -> attemptSignUp();

        mOnDisclaimerClickListener = (View v) -> onDisclaimerClick(v);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_sign_up, container, false);
        mEmailEditText = (EditText) view.findViewById(R.id.edit_text_email);
        // Automatic view-state saving is off for all three fields; their text is restored from
        // mRetainedSavedState instead, so the typed password is not written to the saved-state
        // bundle.
        mEmailEditText.setSaveEnabled(false);

        mPasswordEditText = (EditText) view.findViewById(R.id.edit_text_password);
        mSignUp = (LinearLayout) view.findViewById(R.id.action_sign_in);

        mPasswordEditText.setSaveEnabled(false);

        mRepeatPasswordEditText = (EditText) view.findViewById(R.id.edit_text_repeat_password);
        mRepeatPasswordEditText.setSaveEnabled(false);

        mSignUpFormView = (ViewGroup) view.findViewById(R.id.sign_up_form);
        mProgressView = view.findViewById(R.id.progress_bar_sign_up);

        View disclaimer = view.findViewById(R.id.action_show_disclaimer);
        // The disclaimer view may be absent from the layout, so its handler is attached only when
        // it is found.
        if(disclaimer != null)
            disclaimer.setOnClickListener(mOnDisclaimerClickListener);

        mSignUp.setOnClickListener((View signUpview) -> attemptSignUp());

        // The button starts disabled; the ValidationTextWatchers attached here, before any text is
        // restored, decide when it is usable.
        Globals.changeDrawableBackground(mSignUp, getActivity(), R.color.blue_background_color);
        mSignUp.setEnabled(false);
        mSignUp.setClickable(false);

        // Each field gets a watcher built over all three fields, so a change in any one of them
        // reaches a watcher that sees the whole form.
        mRepeatPasswordEditText.addTextChangedListener(new ValidationTextWatcher(mSignUp, getActivity(), mEmailEditText, mPasswordEditText, mRepeatPasswordEditText));
        mPasswordEditText.addTextChangedListener(new ValidationTextWatcher(mSignUp, getActivity(), mEmailEditText, mPasswordEditText, mRepeatPasswordEditText));
        mEmailEditText.addTextChangedListener(new ValidationTextWatcher(mSignUp, getActivity(),mEmailEditText, mPasswordEditText,  mRepeatPasswordEditText));

        // Text is refilled only when the view is rebuilt from saved state; because the watchers
        // are already attached, these setText calls pass through them.
        if(savedInstanceState != null) {
            mPasswordEditText.setText(mRetainedSavedState.password);
            mRepeatPasswordEditText.setText(mRetainedSavedState.repeatPassword);
            mEmailEditText.setText(mRetainedSavedState.email);
            // An error kept while no view existed is shown once and then cleared, so a later
            // rebuild does not show it again.
            if(mRetainedSavedState.loginException != null) {
                showErrorToast(getActivity(), mRetainedSavedState.loginException.getMessage());
                mRetainedSavedState.loginException = null;
            }
        }

        mRepeatPasswordEditText.setOnEditorActionListener(mOnPasswordEditorActionListener);

        ViewUtils.setLayoutTransitionToAnimateAll(view, true);
        ViewUtils.setLayoutTransitionToAnimateAll((ViewGroup)mSignUpFormView, false);

        View emailSignInButton = view.findViewById(R.id.action_sign_up);
        if(emailSignInButton != null)
            emailSignInButton.setOnClickListener(mOnSignUpClickListener);

        // Cleared after the restore, so the typed password is held here only while the view is
        // destroyed; onDestroyView fills these again.
        mRetainedSavedState.email          = null;
        mRetainedSavedState.password       = null;
        mRetainedSavedState.repeatPassword = null;

        // Shows the progress bar without animation when a task is still running across recreation;
        // otherwise it shows the form.
        showProgress(mSignUpTask != null, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Captures the typed text for the next onCreateView, then drops the three EditText
        // references so the retained fragment does not keep those destroyed views.
        mRetainedSavedState.email = mEmailEditText.getText().toString();
        mRetainedSavedState.password = mPasswordEditText.getText().toString();
        mRetainedSavedState.repeatPassword = mRepeatPasswordEditText.getText().toString();
        super.onDestroyView();

        mEmailEditText = null;
        mPasswordEditText = null;
        mRepeatPasswordEditText = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A result stored while detached goes to the new activity and is cleared; a stored success
        // takes priority, and a stored failure is delivered only when its email is also set.
        if(activity instanceof Listener) {
            mListener = (Listener) activity;

            if (mRetainedSavedState.session != null) {
                mListener.onSignUpSuccess(this, mRetainedSavedState.session, mRetainedSavedState.userProfile);
                mRetainedSavedState.session = null;
                mRetainedSavedState.userProfile = null;
            } else if (mRetainedSavedState.loginException != null && mRetainedSavedState.loginExceptionEmail != null) {
                mListener.onSignUpFailure(this, mRetainedSavedState.loginExceptionEmail,
                        mRetainedSavedState.loginException);
                mRetainedSavedState.loginException            = null;
                mRetainedSavedState.loginExceptionEmail       = null;
            }
        } else {
            Log.w(LOG_TAG, "Attached activity does not implement API.OnLoginResponseListener!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Until the next onAttach, onPostExecute stores results in mRetainedSavedState instead of
        // calling back.
        mListener = null;
    }

    /**
     * Checks the form, shows the last error found in a toast, and then either focuses the
     * offending field or starts the request. Email checks run after the password checks and
     * overwrite both message and focus: a bad email with mismatched passwords shows only the email
     * error and focuses the email field.
     */
    public void attemptSignUp() {
        // Ignores repeated taps or Enter presses while a request is in flight.
        if (mSignUpTask != null) {
            return;
        }
        CharSequence signUpMessage = null;
        String email          = mEmailEditText.getText().toString();
        String password       = mPasswordEditText.getText().toString();
        String repeatPassword = mRepeatPasswordEditText.getText().toString();
        boolean cancel        = false;
        View focusView        = null;

        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            signUpMessage = getText(R.string.error_invalid_password);
            focusView = mPasswordEditText;
            cancel = true;
        } else if(!repeatPassword.equals(password)) {
            signUpMessage = getText(R.string.error_repeat_password_does_not_match_password);
            focusView = mRepeatPasswordEditText;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            signUpMessage = getText(R.string.error_field_required);
            focusView = mEmailEditText;
            cancel = true;
        } else if (!isEmailValid(email)) {
            signUpMessage = getText(R.string.error_invalid_email);
            focusView = mEmailEditText;
            cancel = true;
        }

        if(signUpMessage != null) {
            showErrorToast(getActivity(), signUpMessage);
        }

        if (cancel) {
            // focusView is non-null here because every branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            Globals.changeDrawableBackground(mSignUp, getActivity(), R.color.buttonColor);
            mSignUpTask = new UserSignUpTask(email, password);
            // Runs on the API's shared HTTP executor instead of the default one used by execute().
            mSignUpTask.executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor);
            showProgress(true, true);
            KeyboardUtils.hideSoftKeyboard(mRepeatPasswordEditText);
            // With no listener attached the begin event is simply not reported; the request still
            // runs.
            if(mListener != null)
                mListener.onSignUpBegin(this, email);
        }
    }

    private void onDisclaimerClick(View actionView) {
        // Opens the terms-of-use address from the build config in a full-screen web view.
        FullScreenWebViewActivity.start(BuildConfig.TERMS_OF_USE_ADDRESS, false);
    }

    /**
     * Does nothing when the context is null, as when the fragment is detached, or when there is no
     * message.
     */
    private void showErrorToast(Context context, CharSequence errorMessage) {
        if(context != null && errorMessage != null) {
            ToastUtils.makeErrorToast(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isEmailValid(String email) {
        // Requires only an '@' somewhere, so "a@" passes and "a.b" fails.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Any non-empty password passes.
        return password.length() > 0;
    }

    /**
     * Returns either a Pair of Session and UserProfile on success or an APIException on failure,
     * so onPostExecute branches on the result's type. As an inner class it reads and clears the
     * fragment's fields directly.
     */
    protected class UserSignUpTask extends AsyncTask<Void, Void, Object> {

        private final String mEmail;
        private final String mPassword;

        UserSignUpTask(String email, String password) {
            mEmail = email;
            mPassword = password;

        }

        @NonNull
        @Override
        protected Object doInBackground(Void... arg0) {
            Object result;
            try {
                Session session = API.getInstance().callRequest(new SignRequest(
                        mEmail, mPassword, SignRequest.Mode.UP));
                // A null session or profile is turned into an exception so that it takes the same
                // failure path as any other error.
                if(session == null)
                    throw new NullPointerException("Session cannot be null!");

                // The new session becomes the default before the profile request, which also
                // receives it explicitly.
                SessionController.setDefaultSession(session);
                UserProfile userProfile = API.getInstance().callRequest(new UserProfileRequest(session));
                if (userProfile == null)
                    throw new NullPointerException("UserProfile cannot be null!");

                result = new Pair<>(session, userProfile);
            } catch (APIException e){
                result = e;
            } catch (Throwable e) {
                result = new APIException(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(@NonNull Object result) {
            // Cleared first, so the fragment counts as idle by the time listeners run and a new
            // attempt can start.
            mSignUpTask = null;
            showProgress(false, true);
            if (result instanceof APIException) {
                if(mListener != null) {
                    mListener.onSignUpFailure(SignUpFragment.this, mEmail, (APIException) result);
                } else {
                    // With no activity attached, the failure is kept for onAttach to deliver; the
                    // toast below is still tried and is shown only if ContextUtils.isNotFinishing
                    // accepts the current activity.
                    mRetainedSavedState.loginExceptionEmail = mEmail;
                    mRetainedSavedState.loginException = (APIException) result;
                }

                Activity activity = getActivity();
                if(ContextUtils.isNotFinishing(activity)) {
                    showErrorToast(activity, ((APIException)result).getMessage());
                }
            } else if(result instanceof Pair) {
                // This unchecked cast holds because doInBackground only ever builds a Pair of
                // Session and UserProfile.
                Pair<Session, UserProfile> resultPair = (Pair<Session, UserProfile>)result;
                if(mListener != null) {
                    mListener.onSignUpSuccess(SignUpFragment.this, resultPair.first, resultPair.second);
                } else {
                    mRetainedSavedState.session = resultPair.first;
                    mRetainedSavedState.userProfile = resultPair.second;
                }
            } else {
                Assert.assertTrue("Unexpected type of returned object!", false);
            }
        }

        @Override
        protected void onCancelled() {
            // Same reset as onPostExecute, but a cancel is reported only to a live listener;
            // nothing is kept for a later onAttach.
            mSignUpTask = null;
            showProgress(false, true);
            if(mListener != null) {
                mListener.onSignUpCancel(SignUpFragment.this, mEmail);
            }
        }
    }

    /**
     * Swaps the form and the progress bar. In animated mode the form fades to alpha 0 and the bar
     * to 1, or back, and the final visibility is set in onAnimationEnd. The view that is appearing
     * is made visible before its fade so the fade can be seen. Without animation the end state is
     * applied at once. Calls made before onCreateView return at once.
     */
    public void showProgress(final boolean show, boolean animated) {
        try {
            if(mSignUpFormView == null || mProgressView == null) return;
            Activity activity = getActivity();
            // Animation is dropped unless ContextUtils.isNotFinishing accepts the activity, which
            // also guards the getResources call below.
            animated = animated && ContextUtils.isNotFinishing(activity);

            if (animated) {
                int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
                mSignUpFormView.setVisibility(show ? mSignUpFormView.getVisibility() : View.VISIBLE);
                mSignUpFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSignUpFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : mProgressView.getVisibility());
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mSignUpFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                mSignUpFormView.setAlpha(show ? 0 : 1);

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.setAlpha(show ? 1 : 0);
            }
        } catch (Throwable e) {
            // Any failure while switching views is logged here and not rethrown to the caller.
            Log.e(LOG_TAG, "Could not show progress!", e);
        }
    }

    /**
     * Implemented by the host activity to receive results; onAttach only logs a warning otherwise.
     * Calls come from attemptSignUp, onAttach, onPostExecute and onCancelled.
     */
    public static interface Listener {
        void onSignUpBegin(SignUpFragment fragment, String e);
        void onSignUpSuccess(SignUpFragment fragment, Session session, UserProfile profile);
        void onSignUpFailure(SignUpFragment fragment, String emailOrNull, APIException exception);
        void onSignUpCancel (SignUpFragment fragment, String emailOrNull);
    }

    /**
     * session and userProfile hold a pending success, loginException and loginExceptionEmail a
     * pending failure, and the last three fields hold form text while the view is destroyed.
     */
    private static class RetainedSavedState {
        public Session      session;
        public UserProfile  userProfile;
        public APIException loginException;
        public String       loginExceptionEmail;
        public String       email;
        public String       password;
        public String       repeatPassword;
    }

}
