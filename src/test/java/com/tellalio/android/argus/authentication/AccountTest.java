/*
 * Drives the e-mail account screens end to end against a stub server started fresh for each test
 * and stopped after it. Helpers launch the authentication activity through its own start method,
 * fill fields by id and poll for the main screen to start. The first test signs up, clears the
 * session, fails once with a wrong password and then signs in again, expecting the same user id.
 * The other tests check the password-recovery request and that filled sign-in and sign-up forms
 * keep their buttons enabled across recreation.
 */
package com.tellalio.android.argus.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Sign up, sign in and forgot password with e-mail on the server (v2/token, v2/users/me,
 * v2/utils?recoverPassword=), through the sign-in screen's forms.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A new stub server per test, so accounts created in one test do not exist in the next.
     */
    private StubServer server;
    private Context context;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Use this when only the activity is needed; rotation tests call launch instead so they can
     * recreate the screen.
     */
    private AuthenticationActivity open(AuthenticationActivity.Params form) {
        return launch(form).get();
    }

    /**
     * Starting through AuthenticationActivity.start means the test uses the same intent extras the
     * app builds, which the application's shadow then hands back.
     */
    private ActivityController<AuthenticationActivity> launch(AuthenticationActivity.Params form) {
        AuthenticationActivity.start(context, form, AuthenticationActivity.Params.NEW_TASK);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() runs create, start and resume, and idle() lets the fragments' posted work finish
        // before fields are looked up.
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup();
        TestSupport.idle();
        return controller;
    }

    /**
     * The view is fetched again on every call because recreation replaces the fragment and its
     * views.
     */
    private static View form(ActivityController<AuthenticationActivity> screen, int fragmentId) {
        return screen.get().getSupportFragmentManager().findFragmentById(fragmentId).getView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Each poll takes the next started intent, so intents for other screens are used up and
     * skipped until one targets MainActivity.
     */
    private void waitForHome() throws Exception {
        // A one-element array lets the lambda record the match, since a captured local must be
        // effectively final.
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
    }

    @Test
    public void signUpThenSignInWithEmail() throws Exception {
        AuthenticationActivity signUp = open(AuthenticationActivity.Params.SELECT_REGISTER_FORM);
        View form = signUp.getSupportFragmentManager().findFragmentById(R.id.fragment_sign_up).getView();
        type(form, R.id.edit_text_email, "new.user@example.com");
        type(form, R.id.edit_text_password, "secret1");
        type(form, R.id.edit_text_repeat_password, "secret1");
        form.findViewById(R.id.action_sign_in).performClick();
        waitForHome();
        String userId = SessionController.getDefaultSession().getUserId();
        assertNotNull(userId);

        // Clearing the session makes the sign-in screen start signed out and lets the later null
        // check mean something.
        SessionController.setDefaultSession(null);
        AuthenticationActivity signIn = open(AuthenticationActivity.Params.SELECT_LOGIN_FORM);
        View signInForm = signIn.getSupportFragmentManager().findFragmentById(R.id.fragment_sign_in).getView();
        type(signInForm, R.id.edit_text_email, "new.user@example.com");
        type(signInForm, R.id.edit_text_password, "wrong1");
        signInForm.findViewById(R.id.sign_in).performClick();
        View progress = signInForm.findViewById(R.id.progress_bar_sign_in);
        // The progress bar hiding is the only sign that the failed request has finished; the
        // session is checked after it.
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertNull(SessionController.getDefaultSession());

        type(signInForm, R.id.edit_text_password, "secret1");
        signInForm.findViewById(R.id.sign_in).performClick();
        waitForHome();
        // Signing in to the account created above must give back the user id from sign-up.
        assertEquals(userId, SessionController.getDefaultSession().getUserId());
    }

    @Test
    public void forgotPasswordSendsTheRecoveryRequest() throws Exception {
        // The account is made through the support helper rather than the UI, then signed out so
        // the sign-in form shows.
        TestSupport.signUp("forgetful@example.com", "secret1");
        SessionController.setDefaultSession(null);

        AuthenticationActivity signIn = open(AuthenticationActivity.Params.SELECT_LOGIN_FORM);
        View form = signIn.getSupportFragmentManager().findFragmentById(R.id.fragment_sign_in).getView();
        type(form, R.id.edit_text_email, "forgetful@example.com");
        form.findViewById(R.id.action_forgot_password).performClick();
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the recovery dialog; the request goes out only after this click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String sent = context.getString(R.string.toast_sign_in_forgot_password_success);
        // Polls until the latest toast shows the success text, which the app shows once the server
        // answers.
        TestSupport.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void filledSignInFormKeepsItsButtonUsableAfterRotation() {
        // The user types an e-mail and password, then rotates: the refilled form's button stays enabled.
        ActivityController<AuthenticationActivity> signIn = launch(AuthenticationActivity.Params.SELECT_LOGIN_FORM);
        type(form(signIn, R.id.fragment_sign_in), R.id.edit_text_email, "rotating@example.com");
        type(form(signIn, R.id.fragment_sign_in), R.id.edit_text_password, "secret1");
        // recreate() stands in for a rotation by destroying the activity and building it again
        // with saved state.
        signIn.recreate();
        TestSupport.idle();
        // The form is looked up after recreation so the button checked is the one on the rebuilt
        // screen.
        assertTrue(form(signIn, R.id.fragment_sign_in).findViewById(R.id.sign_in).isEnabled());
    }

    @Test
    public void filledSignUpFormKeepsItsButtonUsableAfterRotation() {
        // The user fills the sign-up form, then rotates: the refilled form's button stays enabled.
        ActivityController<AuthenticationActivity> signUp = launch(AuthenticationActivity.Params.SELECT_REGISTER_FORM);
        type(form(signUp, R.id.fragment_sign_up), R.id.edit_text_email, "rotating@example.com");
        type(form(signUp, R.id.fragment_sign_up), R.id.edit_text_password, "secret1");
        type(form(signUp, R.id.fragment_sign_up), R.id.edit_text_repeat_password, "secret1");
        signUp.recreate();
        TestSupport.idle();
        // The sign-up form's submit button has the id action_sign_in, unlike the sign-in form's
        // sign_in.
        assertTrue(form(signUp, R.id.fragment_sign_up).findViewById(R.id.action_sign_in).isEnabled());
    }
}
