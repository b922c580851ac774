/*
 * Presents an email and password sign-in form and runs authentication off the main thread,
 * reporting begin, failure, success and cancel to the host activity through the nested listener
 * interface. A sign-in starts either from the form with validated credentials or automatically
 * when the stored default session already carries an access token. Both paths run a background
 * task that obtains a session and then the user's profile. The fragment retains its instance, so
 * the running task, the typed text and any result that arrives while no activity is attached are
 * kept in a shared holder and delivered on the next attach or view creation. A forgot-password
 * dialog collects an email and sends a recovery request, and it reopens with the same address when
 * that request fails.
 */
package com.tellalio.android.argus.authentication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.RecoverPasswordRequest;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.fragments.EditTextDialogFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Globals;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import junit.framework.Assert;

public class SignInFragment extends Fragment implements EditTextDialogFragment.Listener
{
    private static final String LOG_TAG = "SignInFragment";

    /**
     * Used to find an existing forgot-password dialog in the child fragment manager, so that at
     * most one is shown and its listener can be bound again after the view is recreated.
     */
    private static final String FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG = "FORGOT PASSWORD DIALOG";

    /**
     * A reference to the {@link UserSignInTask} instance that asynchronously attempts to sign in a user with given
     * credentials. Null if the task has been cancelled or was not invoked yet.
     */
    private UserSignInTask          mSignInTask = null;
    /**
     * Holds values that must outlive the view or the attached activity; this works because
     * setRetainInstance keeps this object across configuration changes.
     */
    private RetainedSavedState      mRetainedSavedState = new RetainedSavedState();
    private TextView.OnEditorActionListener mOnEditorActionListener;
    
    /**
     * Fragment's listener object.
     */
    private Listener                mListener;

    // Views
    private ViewGroup               mSignInFormView;
    private EditText                mEmailEditText;
    private EditText                mPasswordEditText;
    private View                    mProgressView;
    private LinearLayout            mSignIn;
    private View                    mForgotPasswordActionView;
    private View.OnClickListener    mOnSignInClickListener;
    private View.OnClickListener    mOnForgotPasswordActionClickListener;
    private API.OnAPIAsyncResponse<Boolean> mOnForgotPasswordResponseListener;

    /**
     * Selects the branch taken in doInBackground: CREDENTIALS sends a sign request with email and
     * password, while TOKEN reuses the default session that already holds a token.
     */
    private enum AuthenticateBy { CREDENTIALS, TOKEN }

    /**
     * email and password are copied in onDestroyView and restored, then cleared, in the next
     * onCreateView; session and userProfile hold a success that found no listener; the
     * loginException pair holds a failure in the same case.
     */
    private static class RetainedSavedState
    {
        public String   email;
        public String   password;

        public Session          session;
        public UserProfile      userProfile;

        public String           loginExceptionEmail;
        public APIException     loginException;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation so the running task and
        // mRetainedSavedState survive; a new instance would lose both the task reference and its
        // result.
        setRetainInstance(true);
        mOnEditorActionListener = (textView, id, keyEvent) ->
                                                    {
                                                        // Starts a validated sign-in for the sign-in action
                                                        // id, IME done, any action that arrives without a
                                                        // KeyEvent, or an Enter key press; returning false
                                                        // for other actions lets the system handle them.
                                                        if (id == R.id.action_sign_in || id == EditorInfo.IME_ACTION_DONE || keyEvent == null || (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
                                                            attemptSignIn();
                                                            return true;
                                                        }
                                                        return false;
                                                    };
        mOnSignInClickListener = view -> {
                                            attemptSignIn();
                                         };

        mOnForgotPasswordActionClickListener = v -> onForgotPasswordAction(v);

        // Handles the recovery request result, which may arrive after the user has left. Both
        // callbacks therefore check that the fragment is attached to a non-finishing activity, and
        // they catch and log any Throwable so that a UI error does not propagate into the API
        // callback.
        mOnForgotPasswordResponseListener = new API.OnAPIAsyncResponse<Boolean>()
        {
            @Override
            public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response)
            {
                try
                {
                    Activity activity = getActivity();
                    if (ContextUtils.isAttachedToNotFinishing(SignInFragment.this))
                        showInfoToast(activity, activity.getText(R.string.toast_sign_in_forgot_password_success));
                }
                catch (Throwable t)
                {
                    Log.w(LOG_TAG, "Could not call onAPIRequestSuccess()!", t);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception)
            {
                try
                {
                    Activity activity = getActivity();
                    if (ContextUtils.isAttachedToNotFinishing(SignInFragment.this) &&
                            mEmailEditText != null)
                    {
                        // The dialog is reopened only when none is showing, so that repeated
                        // failures do not stack dialogs.
                        EditTextDialogFragment fragment =
                                (EditTextDialogFragment) getChildFragmentManager().
                                        findFragmentByTag(FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);
                        if (fragment == null)
                        {
                            // Prefills the dialog with the address that was actually sent, rather
                            // than the current field, so the user can correct it; this listener is
                            // only passed along with RecoverPasswordRequest instances, which makes
                            // the cast hold.
                            CharSequence email =
                                    ((RecoverPasswordRequest) request).getEmailAddress();
                            CharSequence hint = mEmailEditText.getHint();
                            CharSequence title =
                                    activity.getText(R.string.dialog_sign_in_forgot_password_title);
                            CharSequence okAction = activity.getText(R.string.action_ok);
                            CharSequence cancelAction = activity.getText(R.string.action_cancel);
                            // Reports the failure through the shared resolver before the dialog is
                            // reopened.
                            ExceptionHandlerResolver.resolveApiFailure(getActivity(), null, exception, null);
                            fragment = EditTextDialogFragment.newInstance(email, hint, null,
                                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                                    title, okAction, cancelAction);
                            fragment.setListener(SignInFragment.this);
                            fragment.show(getChildFragmentManager(), FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);
                        }
                    }
                } catch (Throwable t)
                {
                    Log.w(LOG_TAG, "Could not call onAPIRequestFailure()!", t);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_sign_in, container, false);

        mSignInFormView = view.findViewById(R.id.sign_in_form);
        mProgressView = view.findViewById(R.id.progress_bar_sign_in);

        // Set up the login form.
        mEmailEditText = view.findViewById(R.id.edit_text_email);
        // Turns off the widget's own state saving, so that the only restored text is what
        // onDestroyView copied into mRetainedSavedState.
        mEmailEditText.setSaveEnabled(false);
        mPasswordEditText = view.findViewById(R.id.edit_text_password);
        mPasswordEditText.setSaveEnabled(false);
        mForgotPasswordActionView = view.findViewById(R.id.action_forgot_password);
        mSignIn = view.findViewById(R.id.sign_in);

        mForgotPasswordActionView.setOnClickListener(mOnForgotPasswordActionClickListener);

        // Set layout transitions to animate all except the sign in layout
        ViewUtils.setLayoutTransitionToAnimateAll(view,true);
        ViewUtils.setLayoutTransitionToAnimateAll(mSignInFormView,false);

        Globals.changeDrawableBackground(mSignIn,getActivity(),R.color.blue_background_color);
        // The button starts disabled; the watchers attached next are what enable it, based on the
        // contents of both fields.
        mSignIn.setEnabled(false);
        mSignIn.setClickable(false);

        // Each field gets a watcher that references both edit texts, so a change to either one
        // re-evaluates the pair.
        mPasswordEditText.addTextChangedListener(new ValidationTextWatcher(mSignIn, getActivity(), mEmailEditText,mPasswordEditText));
        mEmailEditText.addTextChangedListener(new ValidationTextWatcher(mSignIn, getActivity(), mEmailEditText,mPasswordEditText));

        if (savedInstanceState != null) {
            // The text watchers are attached above, so restoring into the fields re-enables the
            // button when both are filled.
            mPasswordEditText.setText(mRetainedSavedState.password);
            mEmailEditText.setText(mRetainedSavedState.email);

            // A failure that arrived while no view was shown is reported here and then cleared, so
            // it is not shown again on a later recreation.
            if (mRetainedSavedState.loginException != null) {
                ExceptionHandlerResolver.resolveApiFailure(getActivity(), null,
                        mRetainedSavedState.loginException, null);
                mRetainedSavedState.loginException = null;
            }
        }
        else
        {
            String testUserEmail = null;
            String testUserPassword = null;

            // Set test user email and password here!
            mEmailEditText.setText(testUserEmail);
            mPasswordEditText.setText(testUserPassword);
        }

        mPasswordEditText.setOnEditorActionListener(mOnEditorActionListener);

        // Tapping the button container starts a validated sign-in, the same as the editor action.
        mSignIn.setOnClickListener(signUpView -> attemptSignIn());

        // The separate action button is optional in the layout and is only wired up when it is
        // present.
        Button emailSignInButton = (Button) view.findViewById(R.id.action_sign_in);
        if (emailSignInButton != null) {
            emailSignInButton.setOnClickListener(mOnSignInClickListener);
        }

        /*
         * Clear all of the saved in "onDestroyView()" values!
         */
        mRetainedSavedState.email = null;
        // Clearing the password right after the restore means the holder no longer keeps it once
        // it is back in the field.
        mRetainedSavedState.password = null;

        // If the view is recreated while a task is still running, the progress UI is shown at once
        // without animation; otherwise the form is shown.
        showProgress(mSignInTask != null, false);

        // Binds this fragment again as the listener of a dialog that survived recreation, because
        // the listener is set in code and is not restored by the fragment manager.
        EditTextDialogFragment fragment =
                (EditTextDialogFragment) getChildFragmentManager().
                        findFragmentByTag(FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);
        if (fragment != null)
            fragment.setListener(this);

        // This case captures legacy users that have opened this version of the app.
        // If user had server access token then we will try use it to achieve new one.
        // If it will success then (old server) access token will be overwritten with the new one.
        if ((SessionController.getDefaultSession() != null) &&
            (!TextUtils.isEmpty(SessionController.getDefaultSession().getAccessToken())))
            attemptSignIn(false);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // The text is read before the views are released so that the next onCreateView can restore
        // it.
        mRetainedSavedState.email = mEmailEditText.getText().toString();
        mRetainedSavedState.password = mPasswordEditText.getText().toString();
        super.onDestroyView();
        // Releasing these references means later callbacks find null; showProgress and the
        // forgot-password failure callback check for this before touching views.
        mEmailEditText = null;
        mPasswordEditText = null;
        mForgotPasswordActionView = null;
        mSignInFormView = null;
        mProgressView = null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A host that does not implement Listener gets no callbacks, and results then stay in the
        // retained holder.
        if (activity instanceof Listener)
        {
            mListener = (Listener) activity;
            // Delivers a result that finished while the fragment was detached, with success taking
            // precedence and each holder cleared so it is delivered once. On failure only the
            // email is cleared, so loginException remains for onCreateView to report. A token
            // failure has a null email and is not delivered here.
            if (mRetainedSavedState.session != null)
            {
                mListener.onSignInSuccess(this, mRetainedSavedState.session,
                        mRetainedSavedState.userProfile);
                mRetainedSavedState.session = null;
                mRetainedSavedState.userProfile = null;
            }
            else if (mRetainedSavedState.loginException != null &&
                    mRetainedSavedState.loginExceptionEmail != null)
            {
                mListener.onSignInFailure(this, mRetainedSavedState.loginExceptionEmail,
                        mRetainedSavedState.loginException);
                mRetainedSavedState.loginExceptionEmail = null;
            }
        }
        else
            Log.w(LOG_TAG, "Attached activity does not implement API.OnLoginResponseListener!");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // With the listener null, the task callbacks store their results in mRetainedSavedState
        // instead of delivering them.
        mListener = null;
    }

    private void onForgotPasswordAction(View forgotPasswordActionView)
    {
        EditTextDialogFragment fragment =
                (EditTextDialogFragment) getChildFragmentManager().
                        findFragmentByTag(FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);
        // A new dialog, prefilled with the current email field, is built only when none is already
        // showing.
        if (fragment == null)
        {
            CharSequence email = mEmailEditText.getText().toString();
            CharSequence hint = mEmailEditText.getHint();
            CharSequence title = forgotPasswordActionView.getContext().
                    getText(R.string.dialog_sign_in_forgot_password_title);
            CharSequence okAction = forgotPasswordActionView.getContext().
                    getText(R.string.action_ok);
            CharSequence cancelAction =
                    forgotPasswordActionView.getContext().
                            getText(R.string.action_cancel);
            fragment = EditTextDialogFragment.newInstance(email, hint, null,
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                    title, okAction, cancelAction);
            fragment.setListener(this);
            // The dialog is only shown while the fragment is attached to a non-finishing activity;
            // otherwise the built instance is dropped.
            if (ContextUtils.isAttachedToNotFinishing(this))
                fragment.show(getChildFragmentManager(), FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);
        }
    }
    
    
    /**
     * Works with EditTextDialogFragment.Listener interface
     *
     **/

    @Override
    public void onEditTextDialogFragmentDismiss(EditTextDialogFragment fragment)
    {
    }

    @Override
    public void onEditTextDialogFragmentButtonClick(EditTextDialogFragment fragment,
                                                    int whichButton)
    {
        // Only the positive button acts. A null value becomes "", which fails the '@' check and
        // shows the invalid-email toast.
        if (whichButton == DialogInterface.BUTTON_POSITIVE)
        {
            String email = "";
            if (fragment.getEditTextValue() != null) {
                email = fragment.getEditTextValue().toString();
            }
            // For example, "a@b" passes and sends a recovery request whose result goes to
            // mOnForgotPasswordResponseListener, while "ab" only shows the error toast.
            if (isEmailValid(email))
            {
                RecoverPasswordRequest recoverPasswordRequest = new RecoverPasswordRequest(email);
                API.getInstance().asyncCallRequest(recoverPasswordRequest,
                        mOnForgotPasswordResponseListener);
            }
            else
            {
                Activity activity = getActivity();
                if (activity != null)
                    showErrorToast(activity, activity.getText(R.string.error_invalid_email));
            }
        }
    }

    @Override
    public void onEditTextDialogFragmentCancel(EditTextDialogFragment fragment)
    {
    }

    /**
     * Work with sign in logic
     *
     **/

    /**
     * Attempts to sign in the account specified by the login form. If there are form
     * errors (invalid email, missing fields, etc.), the errors are presented and no actual login
     * attempt is made.
     */
    private void attemptSignIn()
    {
        attemptSignIn(true);
    }
    /**
     * With validate true, the form text is validated and used as credentials. With false, the
     * default session's access token is used, and the form text only feeds the begin callback.
     * Nothing happens while a task is already running, so repeated taps cannot start a second
     * request.
     */
    private void attemptSignIn(boolean validate)
    {
        if (mSignInTask == null)
        {
            // Values for email and password at the time of the login attempt.
            String email      = mEmailEditText.getText().toString();
            String password   = mPasswordEditText.getText().toString();

            if (validate) {
                if(!validateForm(email, password)) return;
                // The button background is changed to show the active state before the task
                // starts.
                Globals.changeDrawableBackground(mSignIn,getActivity(),R.color.buttonColor);

                mSignInTask = new UserSignInTask(email, password);
            }else{
                Session session = SessionController.getDefaultSession();
                // Returns without starting a task when there is no session or no token, which
                // leaves mSignInTask null.
                if (session == null) return;
                String access_token = session.getAccessToken();
                if (TextUtils.isEmpty(access_token))
                    return;
                Log.d(LOG_TAG, "Access token picked up from legacy version of the app - attempting to log user in automatically");
                mSignInTask = new UserSignInTask(access_token);
            }
            // The task runs on the API's HTTP executor. The progress UI and the begin callback
            // follow only after the task has been launched.
            mSignInTask.executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor);
            showProgress(true, true);
            if (mListener != null)
                mListener.onSignInBegin(this, email);
        }
    }
    
    // Checks if values entered are valid
    private boolean validateForm(String email, String password)
    {
        // Both checks run, and the email check comes last, so its message and focus override a
        // password error. For example, password "x" with email "abc" yields the invalid-email
        // message with focus on the email field. An empty password is not flagged, because the
        // password check only applies to non-empty text.
        boolean success = true;
        CharSequence errorMessage = null;
        View requestFocusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password))
        {
            errorMessage = getText(R.string.error_invalid_password);
            requestFocusView = mPasswordEditText;
            success = false;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email))
        {
            errorMessage = getText(R.string.error_field_required);
            requestFocusView = mEmailEditText;
            success = false;
        }
        else
        {
            if (!isEmailValid(email))
            {
                errorMessage = getText(R.string.error_invalid_email);
                requestFocusView = mEmailEditText;
                success = false;
            }
        }

        if (errorMessage != null)
        {
            Activity activity = getActivity();
            showErrorToast(activity, errorMessage);
        }

        // Every branch that sets success to false also assigns requestFocusView, so it is non-null
        // here.
        if (!success)
        {
            requestFocusView.requestFocus();
        }

        return success;
    }

    // Helper methods
    private void showInfoToast(Context context, CharSequence infoMessage)
    {
        if (context != null && infoMessage != null)
        {
            ToastUtils.makeInfoToast(context, infoMessage, 1).show();
        }
    }

    private void showErrorToast(Context context, CharSequence errorMessage)
    {
        if (context != null && errorMessage != null)
        {
            ToastUtils.makeErrorToast(context, errorMessage, 1).show();

        }
    }

    /**
     * Any string containing '@' anywhere counts as valid; for example, "a@" passes.
     */
    private boolean isEmailValid(String email)
    {
        return (email.contains("@"));
    }

    private boolean isPasswordValid(String password)
    {
        return password.length() > 0;

    }

    /** Shows the progress UI and hides the login form. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show, final boolean animated)
    {
        // Does nothing once the view is gone, for example when a task finishes after
        // onDestroyView.
        if (mSignInFormView == null || mProgressView == null)
            return;

        if (animated)
        {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // When showing, the form keeps its current visibility while it fades to 0 and becomes
            // INVISIBLE at the end. When hiding, the form is made VISIBLE first so that its fade
            // back to 1 can be seen.
            mSignInFormView.setVisibility(show ? mSignInFormView.getVisibility() : View.VISIBLE);
            mSignInFormView.animate().
                setDuration(shortAnimTime).
                alpha(show ? 0f : 1).setListener(
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // The end callback can run after the view has been destroyed or the
                            // fragment detached, so it checks before touching the view.
                            if (mSignInFormView != null && ! isDetached())
                                mSignInFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                        }
                    }
                );

            // The progress view is made VISIBLE before it fades in. When hiding, it keeps its
            // visibility while fading to 0 and becomes GONE at the end.
            mProgressView.setVisibility(!show ? mProgressView.getVisibility() : View.VISIBLE);
            mProgressView.animate().
                setDuration(shortAnimTime).
                alpha(!show ? 0f : 1).setListener(
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            if (mProgressView != null && ! isDetached())
                                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    }
                );
        }
        else
        {
            // Sets the same final visibility and alpha as the animated path, but immediately.
            mSignInFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            mSignInFormView.setAlpha(show ? 0f : 1);
            mProgressView.setVisibility(!show ? View.GONE : View.VISIBLE);
            mProgressView.setAlpha(!show ? 0f : 1);
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate the user.
     */
    protected class UserSignInTask extends AsyncTask<Void, Void, Object>
    {
        /**
         * For CREDENTIALS only mEmail and mPassword are set; for TOKEN only mAccessToken is set;
         * the others stay null.
         */
        private final String mEmail;
        private final String mPassword;
        private final String mAccessToken;
        private final AuthenticateBy mAuthenticateBy;

        UserSignInTask(String email, String password)
        {
            mEmail = email;
            mPassword = password;
            mAccessToken = null;
            mAuthenticateBy = AuthenticateBy.CREDENTIALS;
        }

        public UserSignInTask(String access_token) {
           mEmail = null;
           mPassword = null;
           mAccessToken = access_token;
           mAuthenticateBy = AuthenticateBy.TOKEN;
        }

        @Override
        @NonNull
        protected Object doInBackground(Void... params)
        {
            // The result is either a Pair of session and profile or an APIException, which lets
            // onPostExecute dispatch by type.
            Object response;
            try
            {
                Session session;
                switch (mAuthenticateBy) {
                    case CREDENTIALS:
                        // A null session is turned into an exception that the Throwable handler
                        // wraps. A valid session is stored as the default before the profile
                        // request uses it.
                        session = API.getInstance().callRequest(new SignRequest(mEmail, mPassword, SignRequest.Mode.IN));

                        if (session == null) {
                            throw new NullPointerException("Session cannot be null!");
                        }

                        SessionController.setDefaultSession(session);
                        break;

                    case TOKEN:
                        // Reads the default session rather than mAccessToken; the token was taken
                        // from that same session when the task was created.
                        session = SessionController.getDefaultSession();
                        break;

                    default:
                        return null;
                }

                // Both paths fetch the profile with the chosen session, and a null profile
                // likewise becomes a wrapped failure.
                UserProfile userProfile = API.getInstance().
                        callRequest(new UserProfileRequest(session));
                if (userProfile == null)
                    throw new NullPointerException("UserProfile cannot be null!");

                // A token session gets its user id from the fetched profile.
                if (mAuthenticateBy == AuthenticateBy.TOKEN) {
                    SessionController.getDefaultSession().setUserId(userProfile.getId());
                }

                response = new Pair<Session, UserProfile>(session, userProfile);
            }
            catch (APIException exception)
            {
                response = exception;
            }
            catch (Throwable t)
            {
                // Wraps every other error, including the null checks above, so onPostExecute only
                // has to handle APIException.
                response = new APIException(t);
            }

            return response;
        }

        @Override
        protected void onPostExecute(@NonNull final Object response)
        {
            // Clearing the task first lets a new sign-in start, and a later onCreateView then
            // shows the form instead of the progress UI.
            mSignInTask = null;
            showProgress(false, true);
            
            // The default branch of doInBackground returns null, which matches neither type and
            // reaches the assertion.
            if (response instanceof APIException)
                handleApiError((APIException) response);
            else if (response instanceof Pair)
                handleSuccessfulSignIn((Pair<Session, UserProfile>) response);
            else
                Assert.assertTrue("Unexpected type of returned object!", false);

        }// onPostExecute

        private void handleSuccessfulSignIn(@NonNull Pair<Session, UserProfile> userData)
        {
            // Without a listener, because the activity is detached, the result is held until
            // onAttach delivers it.
            if (mListener != null)
                mListener.onSignInSuccess(SignInFragment.this, userData.first, userData.second);
            else
            {
                mRetainedSavedState.session = userData.first;
                mRetainedSavedState.userProfile = userData.second;
            }
        }

        private void handleApiError(@NonNull APIException exception)
        {
            // The failure goes to the listener with the email, which is null for a token sign-in,
            // or is held for later. It is then also passed to the resolver when an activity is
            // present and not finishing.
            if (mListener != null)
                mListener.onSignInFailure(SignInFragment.this, mEmail, exception);
            else
            {
                mRetainedSavedState.loginExceptionEmail = mEmail;
                mRetainedSavedState.loginException = exception;
            }
            
            Activity activity = getActivity();
            if (ContextUtils.isNotFinishing(activity))
                ExceptionHandlerResolver.resolveApiFailure(getActivity(), null, exception, null);
        }

        @Override
        protected void onCancelled()
        {
            // On cancellation the task is cleared and the form restored. The cancel is reported
            // only if a listener is present, and nothing is retained.
            mSignInTask = null;
            showProgress(false, true);
            
            if (mListener != null)
                mListener.onSignInCancel(SignInFragment.this, mEmail);
        }// onCancelled
    }// UserSignInTask




    /**
     * Interfaces
     * (define interfaces for fragment)
     *         
     **/

    public interface Listener
    {
        /**
         * onSignInBegin is sent when a task launches, and that task's end is reported through one
         * of the other three methods; success and failure may instead be held for a later attach.
         */
        void onSignInBegin      (@NonNull SignInFragment signInFragment, String email);
        void onSignInCancel     (@NonNull SignInFragment signInFragment, String email);
        void onSignInFailure    (@NonNull SignInFragment signInFragment, String email,
                                 APIException exception);
        void onSignInSuccess    (@NonNull SignInFragment signInFragment, @NonNull Session session,
                                 @NonNull UserProfile userProfile);
    }

}// SignInFragment
