/*
 * Exercises PermissionsHandler on a bare activity, with no server. A first request for the
 * external-storage preset, with nothing granted, makes the handler start a separate activity; the
 * test builds that activity from the recorded intent, answers every requested permission with
 * DENIED and waits for the denied callback. After both storage permissions are granted on the
 * shadow application, a second request must run the granted callback before the call returns.
 */
package com.tellalio.android.argus.permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tellalio.android.TestSupport;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runtime permission prompts through Dexter: a held permission runs the action at once, a
 * missing one is asked for and a refusal runs the not-granted branch.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void heldPermissionRunsAtOnceMissingOneIsAskedFor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean granted = new AtomicBoolean();
        AtomicBoolean denied = new AtomicBoolean();
        PermissionsHandler handler = PermissionsHandler.withContextOf(activity);

        handler.tryToObtain(Permissions.Preset.EXTERNAL_STORAGE, () -> granted.set(true), () -> denied.set(true));
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The activity class is looked up from the intent's component name, so the test needs no
        // compile-time reference to the prompting activity.
        Activity dexter = Robolectric.buildActivity(Class.forName(prompt.getComponent().getClassName())
                .asSubclass(Activity.class), prompt).setup().get();
        TestSupport.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // One result is needed for each requested permission; filling them all with
        // PERMISSION_DENIED makes the refusal branch run whatever number of permissions the preset
        // asked for.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestSupport.waitFor(denied::get);
        assertFalse(granted.get());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Permission.READ_STORAGE.permissionId, Permission.WRITE_STORAGE.permissionId);
        handler.tryToObtain(Permissions.Preset.EXTERNAL_STORAGE, () -> granted.set(true), () -> { });
        // No wait precedes this check, so the granted callback has to run during the tryToObtain
        // call itself.
        assertTrue(granted.get());
    }
}
