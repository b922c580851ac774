/*
 * Covers the rate-us, complaint, suggestion and bug-report paths without a server, on a plain
 * AppCompatActivity. installedAgo writes the rate-us state straight into the RateUsPreferences
 * file, so each controller built afterwards reads it. Dialogs are driven by clicking their
 * positive buttons and fetching the latest one from ShadowDialog, and started intents are read
 * from the shadows. The bug-report test zips one log file twice through LogsEmailSenderManager,
 * checks where the zip lands and that the first one is gone, and then that purge deletes the last.
 */
package com.tellalio.android.argus.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.LogsEmailSenderManager;
import com.tellalio.android.argus.utils.ZipManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rate-us prompt (after three days and two significant events; five stars leads to the
 * store), the complaint sheet's knowledge base, a suggestion sent by e-mail, and the zipped logs of a
 * bug report kept in the logs directory until purged.
 */
@RunWith(RobolectricTestRunner.class)
public class RateUsAndSupportTest {

    /**
     * Sets the install timestamp millis before now and stores two significant events;
     * resetVersionData runs first, so the values committed after it are the ones left in the file.
     */
    private static void installedAgo(Context context, long millis) {
        new RateUsSharedPreferences(context).resetVersionData();
        // commit writes the values before returning, so a controller built on the next line reads
        // them.
        context.getSharedPreferences("RateUsPreferences", Context.MODE_PRIVATE).edit()
                .putLong("TIMESTAMP_OF_VERSION_UPDATE_KEY", System.currentTimeMillis() - millis)
                .putStringSet("SIGNIFICANT_EVENTS_COUNT_KEY", new HashSet<>(Arrays.asList("happy", "glad")))
                .commit();
    }

    @Test
    public void rateUsPromptLeadsToTheStoreAfterThreeDays() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // One hour is under the three-day threshold, so no prompt is due.
        installedAgo(activity, TimeUnit.HOURS.toMillis(1));
        assertFalse(new RateUsController(activity).shouldShowRateUsDialog());

        // Four days is past the threshold; a new controller is built to read the rewritten values.
        installedAgo(activity, TimeUnit.DAYS.toMillis(4));
        RateUsController controller = new RateUsController(activity);
        assertTrue(controller.shouldShowRateUsDialog());
        controller.showRateUsDialog(() -> activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Two positive clicks, one on each dialog, lead to this intent, whose data is the market
        // details URI for the app's package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.tellalio.android.argus", store.getDataString());
        // Once the store has been opened the prompt is not offered again, though the four-day
        // state written earlier has not been rewritten.
        assertFalse(new RateUsController(activity).shouldShowRateUsDialog());
    }

    @Test
    public void complaintSheetOpensKnowledgeBaseAndSuggestionIsMailed() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The positive button of the presenter's first dialog opens the sheet, which is then
        // fetched as the latest dialog.
        new ComplaintScreenPresenter().showDialog(() -> activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.knowledgeBase).performClick();
        assertEquals(KnowledgeBaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Building the knowledge-base screen checks only that its setup completes without
        // throwing.
        Robolectric.buildActivity(KnowledgeBaseActivity.class).setup();

        SuggestionActivity suggestion = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        ((EditText) suggestion.findViewById(R.id.suggestion_text)).setText("Please add a dark theme");
        suggestion.findViewById(R.id.suggestion_send).performClick();
        // The send starts a chooser, and the e-mail intent sits inside it under EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Please add a dark theme", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertTrue(suggestion.isFinishing());
    }

    @Test
    public void bugReportZipGoesIntoTheLogsWherePurgeDeletesIt() throws Exception {
        // The logs directory under the app's external files dir, where the zip is expected to be
        // written.
        File logs = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs");
        logs.mkdirs();
        // A single log file gives the zipper something to pack.
        Files.write(new File(logs, "log_main_1.txt").toPath(), "started".getBytes(StandardCharsets.UTF_8));
        AtomicReference<String> zip = new AtomicReference<>();
        // Only the success callback does anything; it records the zip path that the waits below
        // watch.
        ZipManager.ZipProcessListener listener = new ZipManager.ZipProcessListener() {
            @Override
            public void onStartZipping() {
            }

            @Override
            public void onErrorZipping(Exception e) {
            }

            @Override
            public void onSuccessZipping(String outputFileName) {
                zip.set(outputFileName);
            }
        };
        new LogsEmailSenderManager().compressCheckInDetailsFile(listener, null);
        TestSupport.waitFor(() -> zip.get() != null);
        assertEquals(logs, new File(zip.get()).getParentFile());
        // a second report leaves only its own zip
        String first = zip.getAndSet(null);
        new LogsEmailSenderManager().compressCheckInDetailsFile(listener, null);
        TestSupport.waitFor(() -> zip.get() != null);
        // The first zip is gone once the second finishes, and the filter counts exactly one file
        // ending in .zip left.
        assertFalse(new File(first).exists());
        assertEquals(1, logs.listFiles((dir, name) -> name.endsWith(".zip")).length);
        // purge is static and is checked against the path of the last zip.
        LogsEmailSenderManager.purge();
        assertFalse(new File(zip.get()).exists());
    }
}
