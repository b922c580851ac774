/*
 * Robolectric tests run CheckInsSyncService against a stub server and look at both sides of the
 * sync. The local side is read through queryCheckInsByProperty, queryCheckInsByType and
 * getPendingCheckInsCount. The server side is read through CheckInsRequest with deleted records
 * included. Commands reach the service as intents passed straight to onStartCommand, and page
 * loads go through loadNewest and loadOlder with a listener that records results. Changes are held
 * back as pending by clearing the default session or by reporting the network as down through the
 * connectivity shadow.
 */
package com.tellalio.android.argus.check_ins.sync;

import static com.tellalio.android.TestSupport.idle;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.syncService;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.api.request.DeleteCheckInRequest;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * The check-in sync service keeps the local store and the server in step. Also its rules:
 * insert / update / delete reach the server, a check-in the server never saw is deleted only
 * locally, pages (newest first, then older), and conflicts (a local change waiting to be sent
 * wins unless the server has a newer version; a check-in deleted on the server goes).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInsSyncServiceTest {
    private StubServer server;
    private Uri serverUri;
    private Session session;
    private CheckInsSyncService service;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The URI is read after the stub server starts, and every server request in this file
        // passes it explicitly.
        serverUri = API.getInstance().getServerUri();
        session = signUp("walker@example.com");
        service = syncService();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    /**
     * The intent names the service class but is handed to onStartCommand directly, with flags 0
     * and start id 1 on every call.
     */
    private void send(String action, ICheckIn checkIn) {
        Intent intent = new Intent(service, CheckInsSyncService.class);
        intent.putExtra("ACTION TYPE", action);
        intent.putExtra("CHECK IN", checkIn);
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * The row is copied into a new CheckIn from its primary and secondary values, so it stays
     * usable after the cursor closes. It returns null when no row has the remote id.
     */
    private ICheckIn local(String remoteId) {
        CheckInsCursor cursor = service.queryCheckInsByProperty("remoteid", remoteId);
        try {
            return cursor.getCount() > 0 ? new CheckIn(cursor.getObjectAtPosition(0).getPrimaryValues(), cursor.getObjectAtPosition(0).getSecondaryValues()) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Fetches a single page capped at 1000 items, which covers every test here (at most 121
     * check-ins). With includeDeleted set, deleted check-ins come back flagged rather than left
     * out.
     */
    private List<ICheckIn> onServer(boolean includeDeleted) throws APIException {
        CheckIns page = API.getInstance().callRequest(serverUri, new CheckInsRequest.Builder().setSession(session)
                .setIncludeDeleted(includeDeleted).setExpandCheckIns(true).setLimit(1000).build());
        return page.getCheckIns();
    }

    /**
     * A linear search over the list that includes deleted check-ins, so a deleted check-in is
     * still found and null means the server never had it.
     */
    private ICheckIn onServer(String remoteId) throws APIException {
        for (ICheckIn checkIn : onServer(true)) {
            if (remoteId.equals(checkIn.getRemoteId())) {
                return checkIn;
            }
        }
        return null;
    }

    /**
     * The weight and the value get the same kilograms, and the timestamp is in epoch milliseconds.
     */
    private static CheckIn weight(float kilograms, long timestamp) {
        CheckIn checkIn = new CheckIn("weight");
        checkIn.setWeight(kilograms);
        checkIn.setValue(kilograms);
        checkIn.setTimestamp(timestamp);
        return checkIn;
    }

    /** Takes the device off or back on line, as the platform would tell the app. */
    private void network(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the shadow's state changes here. The broadcast that follows is what tells
        // registered receivers, and idle() lets them run.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** A check-in made on another device, straight on the server. */
    private ICheckIn postFromElsewhere(CheckIn checkIn) throws APIException {
        return API.getInstance().callRequest(serverUri, new NewCheckInRequest(session, checkIn));
    }

    @Test
    public void insertUpdateAndDeleteReachTheServer() throws Exception {
        CheckIn checkIn = weight(72.5f, System.currentTimeMillis());
        checkIn.setNote("morning");
        send("INSERT", checkIn);
        // The remote id taken from the object just sent is the key that both the local lookups and
        // the server lookups use.
        final String remoteId = checkIn.getRemoteId();

        // Requiring zero pending check-ins as well makes sure the upload has finished, not only
        // reached the server.
        waitFor(() -> onServer(remoteId) != null && service.getPendingCheckInsCount() == 0);
        assertEquals(72.5f, onServer(remoteId).getWeight(), 0.001f);
        assertEquals("morning", onServer(remoteId).getNote());
        // the server id comes back into the local row
        waitFor(() -> local(remoteId) != null && local(remoteId).getId() != null);
        // The local row is then matched to the server record by its server id as well as its
        // remote id.
        assertEquals(onServer(remoteId).getId(), local(remoteId).getId());

        CheckIn edited = new CheckIn(local(remoteId).getPrimaryValues(), local(remoteId).getSecondaryValues());
        edited.setNote("after run");
        // The version goes up by one with the edit, as an update is expected to carry.
        edited.setVersion(edited.getVersion() + 1);
        send("UPDATE", edited);
        waitFor(() -> "after run".equals(onServer(remoteId).getNote()) && service.getPendingCheckInsCount() == 0);
        assertEquals("after run", local(remoteId).getNote());

        send("DELETE", local(remoteId));
        // gone from the local queries at once
        assertNull(local(remoteId));
        // The server keeps the record marked deleted, and only the lookup that includes deleted
        // check-ins finds it; the list without deleted ones is empty.
        waitFor(() -> onServer(remoteId).isDeleted() && service.getPendingCheckInsCount() == 0);
        assertTrue(onServer(false).isEmpty());
    }

    @Test
    public void theSyncNotificationTellsOfWaitingCheckInsOnlyWhenTurnedOn() throws Exception {
        // With no default session the insert is not uploaded, so it stays pending and can drive
        // the notification.
        SessionController.setDefaultSession(null);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        send("INSERT", weight(80f, System.currentTimeMillis()));
        waitFor(() -> service.getPendingCheckInsCount() == 1);
        // One check-in is waiting, yet there is no notification while the setting is off.
        assertEquals(0, shadowOf(notifications).size());

        SecretSettingsPreferences.getInstance(service).setSyncNotificationEnabled(true);
        send("INSERT", weight(81f, System.currentTimeMillis()));
        waitFor(() -> shadowOf(notifications).size() == 1);
        SecretSettingsPreferences.getInstance(service).setSyncNotificationEnabled(false);
        // turned off, it goes at once, with no sync change
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void deletingACheckInTheServerNeverSawStaysLocal() throws Exception {
        // Without a session the insert is never uploaded, which is confirmed by the single pending
        // check-in below.
        SessionController.setDefaultSession(null);
        CheckIn checkIn = weight(80f, System.currentTimeMillis());
        send("INSERT", checkIn);
        waitFor(() -> local(checkIn.getRemoteId()) != null);
        assertEquals(1, service.getPendingCheckInsCount());

        // Because the server never saw the check-in, the delete removes both the row and its
        // pending entry.
        send("DELETE", checkIn);
        waitFor(() -> local(checkIn.getRemoteId()) == null && service.getPendingCheckInsCount() == 0);
        // Restoring the session and then idling with a real-time pause gives the service a chance
        // to send anything left over. The server must still know nothing of the check-in.
        SessionController.setDefaultSession(session);
        idle();
        Thread.sleep(500);
        assertNull(onServer(checkIn.getRemoteId()));
    }

    @Test
    public void pagesNewestFirstThenOlder() throws Exception {
        // One day is 86,400,000 ms. Check-in i is dated i days back and weighs 70 + i/10 kg, so
        // the oldest, at 119 days back, weighs 81.9 kg.
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        for (int i = 0; i < 120; i++) {
            postFromElsewhere(weight(70 + i / 10f, now - i * day));
        }
        final AtomicReference<CheckIns> loaded = new AtomicReference<>();
        CheckInsSyncService.OnLoadResultsListener listener = new CheckInsSyncService.OnLoadResultsListener() {
            @Override
            public void onLoadResultsSuccess(CheckInsRequest request, CheckIns results) {
                loaded.set(results);
            }

            @Override
            public void onLoadResultsFailure(CheckInsRequest request, APIException e) {
                throw new AssertionError(e);
            }
        };
        // The sign-up made the first load already; the service's clear action takes the device
        // back to a store that has loaded nothing.
        waitFor(service::initialDataLoadCompleted);
        send("CLEAR SYNC DATA", null);
        waitFor(() -> !service.initialDataLoadCompleted());

        service.loadNewest(listener);
        waitFor(() -> loaded.get() != null);
        // The counts 1×, 2× and then all 120 with no more to load hold only for a PAGE_SIZE from
        // 40 to 60.
        assertEquals(CheckInsSyncService.PAGE_SIZE, loaded.get().getCheckIns().size());
        assertTrue(service.initialDataLoadCompleted());
        assertTrue(service.canLoadOlder());
        assertEquals(CheckInsSyncService.PAGE_SIZE, count("weight"));

        loaded.set(null);
        service.loadOlder(listener);
        waitFor(() -> loaded.get() != null);
        assertEquals(2 * CheckInsSyncService.PAGE_SIZE, count("weight"));
        assertTrue(service.canLoadOlder());

        loaded.set(null);
        service.loadOlder(listener);
        waitFor(() -> loaded.get() != null);
        assertEquals(120, count("weight"));
        assertFalse(service.canLoadOlder());

        // a check-in made since comes with the newest loads (run until the server has no more)
        final ICheckIn added = postFromElsewhere(weight(90f, now + 1000));
        // New check-ins come in through repeated loadNewest calls until the server reports no
        // more. A count of 121 shows the 120 already loaded were not duplicated.
        do {
            loaded.set(null);
            service.loadNewest(listener);
            waitFor(() -> loaded.get() != null);
        } while (loaded.get().hasMore());
        assertEquals(121, count("weight"));
        CheckInsCursor cursor = service.queryCheckInsByProperty("remoteid", added.getRemoteId());
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    private int count(String type) {
        CheckInsCursor cursor = service.queryCheckInsByType(type, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void aWaitingLocalChangeWinsUnlessTheServerVersionIsNewer() throws Exception {
        final ICheckIn kept = postFromElsewhere(weight(70f, System.currentTimeMillis()));
        // The two check-ins differ in weight and sit one second apart.
        final ICheckIn overwritten = postFromElsewhere(weight(71f, System.currentTimeMillis() - 1000));
        final AtomicReference<Boolean> done = new AtomicReference<>();
        CheckInsSyncService.OnLoadResultsListener listener = new CheckInsSyncService.OnLoadResultsListener() {
            @Override
            public void onLoadResultsSuccess(CheckInsRequest request, CheckIns results) {
                done.set(true);
            }

            @Override
            public void onLoadResultsFailure(CheckInsRequest request, APIException e) {
                throw new AssertionError(e);
            }
        };
        service.loadNewest(listener);
        // The load must have finished and both check-ins must exist locally before the offline
        // edits.
        waitFor(() -> done.get() != null && local(kept.getRemoteId()) != null && local(overwritten.getRemoteId()) != null);

        // offline edits of both (version 2), waiting to be sent
        network(false);
        for (ICheckIn checkIn : new ICheckIn[] {kept, overwritten}) {
            CheckIn edited = new CheckIn(local(checkIn.getRemoteId()).getPrimaryValues(), local(checkIn.getRemoteId()).getSecondaryValues());
            edited.setNote("edited here");
            edited.setVersion(2);
            send("UPDATE", edited);
        }
        waitFor(() -> service.getPendingCheckInsCount() == 2);
        // The sleep makes sure that, while offline, the two edits stay pending and are not sent.
        Thread.sleep(300);
        assertEquals(2, service.getPendingCheckInsCount());

        // meanwhile another device changes them on the server: once at the same version, once newer
        CheckIn same = new CheckIn(kept.getPrimaryValues(), kept.getSecondaryValues());
        same.setNote("edited elsewhere");
        same.setVersion(2);
        postFromElsewhere(same);
        CheckIn newer = new CheckIn(overwritten.getPrimaryValues(), overwritten.getSecondaryValues());
        newer.setNote("edited elsewhere");
        newer.setVersion(3);
        postFromElsewhere(newer);

        // Going back online and loading again lets the pending edits be sent and the server's
        // changes come in, until nothing is left pending.
        network(true);
        done.set(null);
        service.loadNewest(listener);
        waitFor(() -> done.get() != null);
        waitFor(() -> service.getPendingCheckInsCount() == 0);

        // The server copy at version 2 is not newer than the local edit at version 2, so the local
        // note stays and is then sent.
        assertEquals("edited here", local(kept.getRemoteId()).getNote());
        waitFor(() -> "edited here".equals(onServer(kept.getRemoteId()).getNote()));
        // Version 3 is newer than the local 2, so the server's note and version replace the
        // waiting edit.
        assertEquals("edited elsewhere", local(overwritten.getRemoteId()).getNote());
        assertEquals(3, local(overwritten.getRemoteId()).getVersion());
        assertEquals("edited elsewhere", onServer(overwritten.getRemoteId()).getNote());
    }

    @Test
    public void aCheckInDeletedOnTheServerGoesLocally() throws Exception {
        final ICheckIn checkIn = postFromElsewhere(weight(70f, System.currentTimeMillis()));
        // Each successful load adds one entry, so the list's size tells which load has finished.
        final List<Boolean> loads = new ArrayList<>();
        CheckInsSyncService.OnLoadResultsListener listener = new CheckInsSyncService.OnLoadResultsListener() {
            @Override
            public void onLoadResultsSuccess(CheckInsRequest request, CheckIns results) {
                loads.add(true);
            }

            @Override
            public void onLoadResultsFailure(CheckInsRequest request, APIException e) {
                throw new AssertionError(e);
            }
        };
        service.loadNewest(listener);
        waitFor(() -> loads.size() == 1);
        assertNotNull(local(checkIn.getRemoteId()));

        // The delete goes to the server by server id without the sync service. The next loadNewest
        // has to carry the deletion to the local store.
        API.getInstance().callRequest(new DeleteCheckInRequest(session, checkIn.getId()));
        service.loadNewest(listener);
        waitFor(() -> loads.size() == 2);
        waitFor(() -> local(checkIn.getRemoteId()) == null);
    }
}
