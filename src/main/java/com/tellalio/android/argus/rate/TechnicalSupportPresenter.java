/*
 * Builds a support email with zipped diagnostic files and starts the email activity. open stores
 * the screen, derives the subject suffix from the check-ins and requests external storage
 * permission. On grant, the inner class asks LogsEmailSenderManager to compress check-in details
 * and passes this presenter as the ZipProcessListener. On zip success the file is made
 * world-readable and the current profile is fetched, and onRetrieved builds the email intent from
 * the file name and suffix kept in fields. Every callback reads the Screen set by open, so open
 * must come first.
 */
package com.tellalio.android.argus.rate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LogsEmailSenderManager;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ZipManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TechnicalSupportPresenter implements ZipManager.ZipProcessListener, UserProfileRetriever.UserRetrieveListener {
    private static final String LOG_TAG = TechnicalSupportPresenter.class.getSimpleName();

    /**
     * Set by open and extended in onRetrieved; each open recomputes it, so the premium tag is
     * appended once per open.
     */
    private String emailSubjectSuffix;
    private String outputFileName;
    private Screen screen;
    /**
     * Progress dialog created in onStartZipping; it is not created when the activity is finishing,
     * so dismissals check it for null.
     */
    private ProgressDialog dialog;

    private DialogStateListener dialogStateListener;

    /**
     * Each callback asks this for the activity at the moment it runs.
     */
    public interface Screen{
        Activity getActivity();
    }

    public interface DialogStateListener {
        void onTechnicalSupportDialogShow();
        void onTechnicalSupportDialogDismiss();
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // The dismiss notification is sent here, not in onSuccessZipping, so the listener's busy
        // period also covers the profile lookup.
        if (dialogStateListener != null) {
            dialogStateListener.onTechnicalSupportDialogDismiss();
        }

        // user info
        final PremiumStatus premiumStatus = UserProfile.getPremiumStatus();
        if (PremiumStatus.isPremium(premiumStatus)) {
            emailSubjectSuffix = emailSubjectSuffix + " - [A168]";
        }
        Intent email = LogsEmailSenderManager.createIntent(outputFileName, emailSubjectSuffix,userProfile);
        screen.getActivity().startActivity(email);
    }

    public void open(Screen screen, @Nullable List<ICheckIn> checkIns) {
        this.screen = screen;
        emailSubjectSuffix = getEmailSubjectSuffix(checkIns);
        // If permission is refused nothing happens, so the listener receives neither a show nor a
        // dismiss.
        PermissionsHandler pH = PermissionsHandler.withContextOf(screen.getActivity());
        pH.tryToObtain(Permissions.Preset.EXTERNAL_STORAGE,
                Permissions.Preset.EXTERNAL_STORAGE.behavingAsUsual().withRationale(R.string.permission_rationale_message_file_access_for_support, R.string.permission_rationale_title_file_access_for_support),
                        new TechnicalSupportGrantedPermission(checkIns), IfNotGrantedThen.DO_NOTHING);
    }

    public void setDialogStateListener(@Nullable DialogStateListener dialogStateListener) {
        this.dialogStateListener = dialogStateListener;
    }

    /**
     * A null or empty list gives "Reported problem". A list whose oldest check-in has id "x" gives
     * "x". No oldest check-in, or one without an id, gives "not_synced".
     */
    private String getEmailSubjectSuffix(List<ICheckIn> checkIns) {
        String emailSubjectSuffix = "Reported problem";

        if (checkIns != null && !checkIns.isEmpty()) {
            final ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(checkIns);

            if (checkIn != null && checkIn.getId() != null) {
                emailSubjectSuffix = checkIn.getId();
            } else {
                emailSubjectSuffix = "not_synced";
            }
        }
        return emailSubjectSuffix;
    }

    @Override
    public void onStartZipping() {
        final Activity activity = screen.getActivity();

        // When the activity is gone or finishing, no dialog is created and the listener is not
        // told of a show.
        if (!ContextUtils.isGoneOrFinishing(activity)) {
            dialog = ProgressDialog.show(activity, activity.getString(R.string.zip_attachments_for_email_working), activity.getString(R.string.zip_attachments_for_email_please_wait), true);
            // Indeterminate and not cancelable, so it stays up until a zipping callback dismisses
            // it.
            dialog.setCancelable(false);
            dialog.show();

            if (dialogStateListener != null) {
                dialogStateListener.onTechnicalSupportDialogShow();
            }
        }
    }

    @Override
    public void onErrorZipping(Exception e) {

        final Activity activity = screen.getActivity();

        if (!ContextUtils.isGoneOrFinishing(activity)) {
            ToastUtils.makeErrorToast(activity, "Problem with sending email", Toast.LENGTH_SHORT).show();

            if (dialog != null) {
                dialog.dismiss();
            }

            // The listener is told of the dismissal here, because no profile lookup follows an
            // error.
            if (dialogStateListener != null) {
                dialogStateListener.onTechnicalSupportDialogDismiss();
            }
        }
    }

    @Override
    public void onSuccessZipping(String outputFileName) {
        final Activity activity = screen.getActivity();

        // If the activity is finishing nothing below runs, including the profile lookup, so no
        // email is started.
        if (!ContextUtils.isGoneOrFinishing(activity)) {
            if (dialog != null) {
                dialog.dismiss();
            }

            // With a null file name the dialog is dismissed but the listener is not told, and the
            // flow ends.
            if (outputFileName != null) {

                final File attachment = new File(outputFileName);

                // setReadable(true, false) grants read access to all users. If that fails, a chmod
                // 755 command is run instead. An IOException from starting it is logged and shown
                // as a toast, but the profile lookup still follows.
                if (!attachment.setReadable(true, false)) {
                    try {
                        final String chmodCommand = "chmod 755 " + outputFileName;
                        Runtime.getRuntime().exec(chmodCommand);
                    } catch (IOException ioException) {
                        Log.e(LOG_TAG, "Could not change zip file permissions!", ioException);
                        ToastUtils.makeErrorToast(activity, "Problem with sending email", Toast.LENGTH_SHORT).show();
                    }
                }

                // Kept in a field because onRetrieved, the next step, receives only the profile.
                this.outputFileName = outputFileName;
                UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
                userProfileRetriever.setRetrieveListener(this);
                // This presenter was registered as the retrieve listener, so onRetrieved continues
                // the flow.
                userProfileRetriever.retrieveCurrentProfile();
            }
        }
    }

    private class TechnicalSupportGrantedPermission implements IfGrantedThen {
        private List<ICheckIn> checkIns;

        public TechnicalSupportGrantedPermission(List<ICheckIn> checkIns) {
            this.checkIns = checkIns;
        }

        @Override
        public void run() {
            final LogsEmailSenderManager logsEmailSenderManager = new LogsEmailSenderManager();
            logsEmailSenderManager.compressCheckInDetailsFile(TechnicalSupportPresenter.this, checkIns);
        }
    }
}
