/*
 * Runs work on three threads. The main thread runs callbacks, listeners and the session observer.
 * One worker HandlerThread opens the store and runs most reads and writes of it. A single-thread
 * network executor runs server calls and sync passes one after another. Steps on the network
 * thread that change the store go to the worker through runOnWorker, which waits until they
 * finish. The pending queue and deleted-id map are shared between threads under the mPending lock
 * and copied into SharedPreferences after each change. A sync pass first pulls server changes,
 * then sends the queue in order, and asks for another pass after one that went through; this stops
 * once the queue is empty.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.CheckInFragmentRequest;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.api.request.DeleteCheckInRequest;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.api.request.PhotoUploadRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.ActivityPriority;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.CheckInsFragmentsLoader;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.check_ins.timeline.TimelineCursor;
import com.tellalio.android.argus.db.ObjectCursor;
import com.tellalio.android.argus.db.ObjectDatabase;
import com.tellalio.android.argus.db.Statistic;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the user's check-ins in the local store ({@link CheckInsDatabase}) and in step with the
 * server.
 * <p>
 * Changes come in as intents: "ACTION TYPE" is one of INSERT, UPDATE, DELETE, LOAD NEWER or CLEAR
 * SYNC DATA, and the check-ins come as "CHECK IN" (one), "CHECK INS" (an array) or "CHECK INS FILE
 * URI KEY" (a file written by {@link #writeCheckInToFile(ICheckIn)}). A change is written to the
 * store at once, told to the listeners and open cursors, and queued ({@link CheckInSyncObject})
 * until the server has it. The queue survives restarts.
 * <p>
 * Server rules: an insert or update is sent as the whole check-in (POST v2/checkins, the server
 * matches it by id or remoteid); a delete of a check-in the server knows is sent as DELETE
 * v2/checkins/{id}, one it never saw is only dropped. Pages from the server replace local rows
 * unless the row has a change still waiting to be sent; a waiting change loses only to a server
 * row of a higher version, and a row the server reports deleted is removed here too.
 * <p>
 * Clients in this process bind to it and call it through {@link CheckInsSyncServiceBinder#getService()}.
 */
public class CheckInsSyncService extends Service implements CheckInsFragmentsLoader
{
    private static final String LOG_TAG = "CheckInsSyncService";

    private static final String EXTRA_ACTION_TYPE = "ACTION TYPE";
    private static final String EXTRA_CHECK_IN = "CHECK IN";
    private static final String EXTRA_CHECK_INS = "CHECK INS";
    private static final String EXTRA_CHECK_INS_FILE_URI = "CHECK INS FILE URI KEY";

    private static final String ACTION_INSERT = "INSERT";
    private static final String ACTION_UPDATE = "UPDATE";
    private static final String ACTION_DELETE = "DELETE";
    private static final String ACTION_LOAD_NEWER = "LOAD NEWER";
    private static final String ACTION_CLEAR_SYNC_DATA = "CLEAR SYNC DATA";

    /**
     * One private preferences file holds the pending queue, the deleted ids, the paging marks and
     * the user they belong to; clearSyncData wipes all of it at once.
     */
    private static final String PREFERENCES_NAME = "CheckInsSyncService";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_DELETED_IDS = "deletedIds";
    /**
     * The largest "modified" value seen in a newest load; later loads and pullChanges send it as
     * modifiedAfter, so the server returns only what changed since then.
     */
    private static final String KEY_LAST_MODIFIED = "lastModified";
    /**
     * The smallest timestamp of a non-deleted check-in from older or first loads; loadOlder sends
     * it as timestampBefore to get the next page back in time.
     */
    private static final String KEY_OLDEST_TIMESTAMP = "oldestTimestamp";
    /**
     * Read with a default of true, so before any load the app treats older pages as available.
     */
    private static final String KEY_CAN_LOAD_OLDER = "canLoadOlder";
    private static final String KEY_INITIAL_LOAD_COMPLETED = "initialDataLoadCompleted";
    /**
     * The user the marks above belong to. If the session user differs, isSameUser fails and loads
     * start over as a first load.
     */
    private static final String KEY_USER_ID = "userId";

    /** Check-ins asked from the server per page. */
    static final int PAGE_SIZE = 50;

    private static final String EXCHANGE_DIRECTORY = "check_ins_exchange";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long EXCHANGE_FILE_MAX_AGE = 24L * 60 * 60 * 1000;

    private static final int MESSAGE_ACTION = 1;
    private static final int MESSAGE_SYNC = 2;

    //region listener interfaces

    public interface OnQueryResultsListener<T> {
        void onQueryResults(T resultObject);
    }

    public interface OnLoadResultsListener {
        void onLoadResultsSuccess(CheckInsRequest request, CheckIns loadResults);
        void onLoadResultsFailure(CheckInsRequest request, APIException apiException);
    }

    public interface OnPendingSyncCheckInsCountListener {
        void onPendingSyncCheckInsCountChanged(int count);
    }

    public interface OnCheckInForceSyncListener {
        void onCheckInSyncSucceed(ICheckIn checkIn);
        void onCheckInSyncFailed(APIException exception);
    }

    //endregion

    private CheckInsDatabase mDatabase;
    private SharedPreferences mPreferences;
    /**
     * The only thread that creates the store and handles MESSAGE_ACTION and MESSAGE_SYNC, so local
     * changes are applied one at a time in the order they arrive.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-threaded, so sync passes, loads, forced syncs and fragment fetches never run at the
     * same time; each waits for the one before it.
     */
    private ExecutorService mNetworkExecutor;

    /** Pending server changes by remoteid, in the order they were made. Guarded by itself. */
    private final LinkedHashMap<String, CheckInSyncObject> mPending = new LinkedHashMap<>();
    /** Server ids of locally deleted check-ins whose delete is still to be sent. Guarded by mPending. */
    private final HashMap<String, String> mDeletedIds = new HashMap<>();
    /**
     * Guarded by mPending. It stays true from the moment a pass is started until that pass ends,
     * so a second MESSAGE_SYNC in between does nothing.
     */
    private boolean mSyncRunning;

    private final List<ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn>> mChangeListeners = new CopyOnWriteArrayList<>();
    private final List<OnPendingSyncCheckInsCountListener> mPendingCountListeners = new CopyOnWriteArrayList<>();
    /**
     * Weak references, so a cursor that was dropped without being closed can still be collected;
     * dispatchChanges prunes the dead entries. Guarded by itself.
     */
    private final List<WeakReference<ObjectCursor<?, ICheckIn>>> mOpenCursors = new ArrayList<>();

    private final Handler.Callback mWorkerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return handleWorkerMessage(message);
        }
    };

    /**
     * Registered with the main looper in onCreate, so onSessionChanged runs on the main thread.
     */
    private final Observer<Session> mSessionObserver = new Observer<Session>() {
        @Override
        public void update(LooperAwareObservable<Session> observable, Session session) {
            onSessionChanged(session);
        }
    };

    /** The sync notification follows the secret settings' switch at once. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSecretSettingsListener =
            (preferences, key) -> SyncNotification.update(this, getPendingCheckInsCount());
    /**
     * Only a change to online starts a pass; going offline does nothing, because startSyncIfNeeded
     * checks the connection again anyway.
     */
    private final java.util.Observer mReachabilityObserver = new java.util.Observer() {
        @Override
        public void update(java.util.Observable observable, Object data) {
            if (InternetReachabilityManager.isOnline()) {
                requestSync();
            }
        }
    };

    //region static helpers

    /**
     * Writes the check-in to a new Smile file in the cache and returns its Uri, for the "CHECK INS
     * FILE URI KEY" extra (large check-ins do not fit an intent). Null if writing failed. The
     * service reads, but never deletes, such files: a writer may keep one as its restore point.
     * Files older than a day are removed when the service starts.
     */
    @Nullable
    public static Uri writeCheckInToFile(@NonNull final ICheckIn checkIn) {
        final File directory = new File(ApplicationContextProvider.getApplicationContext().getCacheDir(), EXCHANGE_DIRECTORY);
        return writeCheckInToFile(checkIn, directory);
    }

    /**
     * Writes the check-in to a new Smile file in the given directory and returns its Uri, or null
     * if writing failed.
     */
    @Nullable
    public static Uri writeCheckInToFile(@NonNull final ICheckIn checkIn, @NonNull final File directory) {
        // Stays null on any failure: a directory that cannot be made, a file that cannot be
        // created, or a failed write.
        Uri rv = null;
        OutputStream outputStream = null;
        try {
            // A directory that cannot be made becomes an exception, which the catch below turns
            // into a null result.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IllegalStateException("Could not create directory " + directory);
            }
            // createTempFile adds a unique part to the name, so two writers in the same directory
            // never share a file.
            final File file = File.createTempFile("check_in_", ".smile", directory);
            outputStream = new FileOutputStream(file);
            // Written as a one-element CheckIn array, the shape that readCheckInsFromFile expects,
            // so one reader handles both single and batch files.
            final CheckIn[] checkIns = new CheckIn[] {toApiCheckIn(checkIn)};
            ObjectMapperProvider.getSharedSmileInstance().writeValue(outputStream, checkIns);
            rv = Uri.fromFile(file);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not write check in to file!", t);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return rv;
    }

    /**
     * Reads the check-ins written by {@link #writeCheckInToFile(ICheckIn, File)}, or null if the
     * file cannot be read.
     */
    @Nullable
    public static ICheckIn[] readCheckInsFromFile(@NonNull final Uri fileUri) {
        ICheckIn[] rv = null;
        InputStream inputStream = null;
        try {
            // Only the path of the Uri is used, so it must be a file Uri like the ones
            // writeCheckInToFile returns.
            inputStream = new FileInputStream(new File(fileUri.getPath()));
            // The CheckIn[] result goes into an ICheckIn[] through Java array covariance; any
            // parse error gives null.
            rv = ObjectMapperProvider.getSharedSmileInstance().readValue(inputStream, CheckIn[].class);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not read check ins from file " + fileUri, t);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return rv;
    }

    /** Asks the service to add a new check-in. */
    public static void insertCheckin(@NonNull final Context context, @NonNull final CheckIn checkIn) {
        startAction(context, ACTION_INSERT, checkIn);
    }

    /**
     * Asks the service to save a check-in: an update when the server or the local store already
     * knows it, otherwise an insert.
     */
    public static void createOrUpdateCheckin(@NonNull final Context context, @NonNull final CheckIn checkIn) {
        // Only the server id is looked at here. applyLocalChange handles INSERT and UPDATE alike
        // and chooses the queued action from the stored row.
        startAction(context, checkIn.getId() != null ? ACTION_UPDATE : ACTION_INSERT, checkIn);
    }

    private static void startAction(final Context context, final String action, final CheckIn checkIn) {
        final Intent intent = new Intent(context, CheckInsSyncService.class);
        intent.putExtra(EXTRA_ACTION_TYPE, action);
        // The check-in travels as a Parcelable in the intent; the file route in onStartCommand is
        // the alternative for large ones.
        intent.putExtra(EXTRA_CHECK_IN, checkIn);
        context.startService(intent);
    }

    @NonNull
    static CheckIn toApiCheckIn(@NonNull final ICheckIn checkIn) {
        // A CheckIn is returned as the same object, so later changes to the result (remote id, id,
        // version in applyLocalChange) also change the caller's object; other ICheckIn types are
        // copied.
        return checkIn instanceof CheckIn ? (CheckIn) checkIn : new CheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues());
    }

    //endregion

    //region service life cycle

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate()");
        mPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Runs on the main thread before the worker exists, so nothing else can touch mPending
        // yet, and the restored queue is ready for the first sync.
        restorePending();

        mWorkerThread = new HandlerThread(LOG_TAG);
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper(), mWorkerCallback);
        // Both threads are made before any message is posted. Each later call relies on
        // mWorkerHandler and mNetworkExecutor being set.
        mNetworkExecutor = Executors.newSingleThreadExecutor();

        // The store is created as the worker's first message. Messages queued later on the same
        // handler, such as those from requestSync and onStartCommand, run only after it exists.
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                mDatabase = new CheckInsDatabase();
                removeOldExchangeFiles();
            }
        });

        SessionController.addDefaultSessionChangeObserver(mSessionObserver, Looper.getMainLooper());
        InternetReachabilityManager.addObserver(mReachabilityObserver);
        SecretSettingsPreferences.getInstance(this).registerOnChangeListener(mSecretSettingsListener);
        // Sends whatever queue survived a restart, once the store message ahead of it has run.
        requestSync();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent or an unknown action falls through the branches below and does nothing.
        final String action = intent != null ? intent.getStringExtra(EXTRA_ACTION_TYPE) : null;
        Log.d(LOG_TAG, "onStartCommand() action: " + action);
        if (ACTION_LOAD_NEWER.equals(action)) {
            // With no listener, the page only updates the store and the change listeners.
            loadNewest(null);
        } else if (ACTION_CLEAR_SYNC_DATA.equals(action)) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearSyncData();
                }
            });
        } else if (ACTION_INSERT.equals(action) || ACTION_UPDATE.equals(action) || ACTION_DELETE.equals(action)) {
            final List<ICheckIn> checkIns = new ArrayList<>();
            // The single extra, the array extra and the file may all be present; the check-ins are
            // combined, and the same action applies to all of them.
            final Parcelable single = intent.getParcelableExtra(EXTRA_CHECK_IN);
            if (single instanceof ICheckIn) {
                checkIns.add((ICheckIn) single);
            }
            final Parcelable[] array = intent.getParcelableArrayExtra(EXTRA_CHECK_INS);
            if (array != null) {
                for (Parcelable parcelable : array) {
                    if (parcelable instanceof ICheckIn) {
                        checkIns.add((ICheckIn) parcelable);
                    }
                }
            }
            final Uri fileUri = intent.getParcelableExtra(EXTRA_CHECK_INS_FILE_URI);
            // The action strings equal the SyncAction constant names (e.g. "DELETE" becomes
            // SyncAction.DELETE). The file is passed as a Uri and read on the worker, not here.
            mWorkerHandler.obtainMessage(MESSAGE_ACTION, new Object[] {SyncAction.valueOf(action), checkIns, fileUri}).sendToTarget();
        }
        // The service is not started again after being killed; the queue is not lost, because it
        // lives in the preferences and is restored in onCreate.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new CheckInsSyncServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        SessionController.deleteDefaultSessionChangeObserver(mSessionObserver);
        InternetReachabilityManager.deleteObserver(mReachabilityObserver);
        SecretSettingsPreferences.getInstance(this).unregisterOnChangeListener(mSecretSettingsListener);
        // Tasks already queued still run, but new execute calls are refused from now on.
        mNetworkExecutor.shutdown();
        // Messages already due are handled first; later posts to mWorkerHandler are dropped.
        mWorkerThread.quitSafely();
        super.onDestroy();
    }

    private boolean handleWorkerMessage(final Message message) {
        boolean handled = true;
        switch (message.what) {
            case MESSAGE_ACTION:
                final Object[] arguments = (Object[]) message.obj;
                @SuppressWarnings("unchecked")
                final List<ICheckIn> checkIns = (List<ICheckIn>) arguments[1];
                final Uri fileUri = (Uri) arguments[2];
                // File check-ins are added after those from the intent, so they are applied later
                // within the same action.
                if (fileUri != null) {
                    final ICheckIn[] fromFile = readCheckInsFromFile(fileUri);
                    if (fromFile != null) {
                        Collections.addAll(checkIns, fromFile);
                    }
                }
                applyLocalChange((SyncAction) arguments[0], checkIns);
                break;
            case MESSAGE_SYNC:
                startSyncIfNeeded();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void onSessionChanged(final Session session) {
        // A null session, such as after sign-out, starts nothing; a new session triggers both a
        // send and an incremental or first load.
        if (session != null) {
            requestSync();
            loadNewest(null);
        }
    }

    //endregion

    //region local changes

    /**
     * Writes one local change to the store, queues it for the server and tells the listeners.
     * Runs on the worker thread.
     */
    void applyLocalChange(@NonNull final SyncAction action, @NonNull final List<ICheckIn> checkIns) {
        // Changes are collected and told once after the loop, with one notification per kind
        // instead of one per check-in.
        final List<ICheckIn> added = new ArrayList<>();
        final List<ICheckIn> changed = new ArrayList<>();
        final List<ICheckIn> removed = new ArrayList<>();
        for (ICheckIn incoming : checkIns) {
            final CheckIn checkIn = toApiCheckIn(incoming);
            // Each check-in needs a remote id, because that id is the key of both the queue and
            // findStored.
            CheckIn.generateAndFillRemoteIdPropertyIfNeeded(checkIn);
            if (checkIn.getUserId() == null) {
                APIObjectUtils.tryAttachCurrentUserIdToCheckIn(checkIn);
            }
            final String remoteId = checkIn.getRemoteId();
            // includeDeleted is true so a row already marked deleted is still found: this lets
            // DELETE reuse it and stops INSERT or UPDATE from bringing it back.
            final CheckIn stored = findStored(remoteId, true);
            if (action == SyncAction.DELETE) {
                if (stored != null) {
                    // The stored row, not the incoming one, becomes the deleted row, and it stays
                    // in the store until sendDelete removes it once the server confirms.
                    final CheckIn deleted = new CheckIn(stored.getPrimaryValues(), stored.getSecondaryValues());
                    deleted.setDeleted(true);
                    // The version never goes down. For example, stored version 3 and incoming
                    // version 5 give 5; stored 4 and incoming 2 give 4.
                    deleted.setVersion(Math.max(stored.getVersion(), checkIn.getVersion()));
                    mDatabase.update(deleted);
                    removed.add(deleted);
                }
                // The incoming server id wins, then the stored one. A null id means the server
                // never saw the check-in.
                final String serverId = checkIn.getId() != null ? checkIn.getId() : stored != null ? stored.getId() : null;
                synchronized (mPending) {
                    // Any waiting INSERT or UPDATE is dropped. A check-in made and deleted before
                    // any sync has no server id, so nothing is queued and nothing is sent.
                    mPending.remove(remoteId);
                    if (serverId != null) {
                        mDeletedIds.put(remoteId, serverId);
                        mPending.put(remoteId, new CheckInSyncObject(remoteId, SyncAction.DELETE, false));
                    }
                }
            } else {
                // A deleted row is never written over by INSERT or UPDATE; the incoming change is
                // only logged.
                if (stored != null && stored.isDeleted()) {
                    Log.w(LOG_TAG, "Skipping " + action + " of deleted check in " + remoteId);
                    continue;
                }
                // Keeps the server id the row already has, so the send updates the server's copy
                // instead of making a new one.
                if (stored != null && checkIn.getId() == null && stored.getId() != null) {
                    checkIn.setId(stored.getId());
                }
                // For example, incoming version 2 against stored version 4 is saved as version 4,
                // so removePending and applyServerPage compare against the right number.
                if (stored != null && checkIn.getVersion() < stored.getVersion()) {
                    checkIn.setVersion(stored.getVersion());
                }
                // A failed write is neither queued nor reported to listeners.
                if (!mDatabase.put(checkIn)) {
                    Log.w(LOG_TAG, "Could not store check in " + remoteId);
                    continue;
                }
                (stored == null ? added : changed).add(checkIn);
                // Only Boolean.TRUE counts as live; null and false both give false.
                final boolean live = Boolean.TRUE.equals(checkIn.getLive());
                synchronized (mPending) {
                    final CheckInSyncObject pending = mPending.get(remoteId);
                    if (pending == null) {
                        // INSERT when the server has no id for the row yet, otherwise UPDATE.
                        // sendPending sends the stored row either way, so the action is mostly a
                        // label.
                        mPending.put(remoteId, new CheckInSyncObject(remoteId, stored == null || stored.getId() == null ? SyncAction.INSERT : SyncAction.UPDATE, live));
                    } else {
                        // An entry already waiting keeps its action and its place in the queue;
                        // only the live flag follows the latest change.
                        pending.setLive(live);
                    }
                }
            }
        }
        // storePending also updates the notification and the count listeners.
        storePending();
        dispatchChanges(SyncAction.INSERT, added);
        dispatchChanges(SyncAction.UPDATE, changed);
        // dispatchChanges lets an empty DELETE through, so the check here keeps a delete-free
        // batch from sending onObjectsRemoved.
        if (!removed.isEmpty()) {
            dispatchChanges(SyncAction.DELETE, removed);
        }
        // Runs as its own MESSAGE_SYNC after this message, so the store and queue are already up
        // to date when the pass starts.
        requestSync();
    }

    @Nullable
    private CheckIn findStored(@Nullable final String remoteId, final boolean includeDeleted) {
        CheckIn rv = null;
        if (remoteId != null) {
            // Uses the first matching row; the remote id is treated as unique.
            final CheckInsCursor cursor = mDatabase.queryByProperty("remoteid", remoteId, includeDeleted);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        final ICheckIn row = cursor.getObjectAtPosition(0);
                        // Returns a separate copy, so the cursor can be closed and callers may
                        // change the result without touching the store.
                        rv = new CheckIn(row.getPrimaryValues(), row.getSecondaryValues());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return rv;
    }

    private void clearSyncData() {
        synchronized (mPending) {
            mPending.clear();
            mDeletedIds.clear();
        }
        // Also removes the paging marks and user id, so the next loadNewest is a first load again.
        mPreferences.edit().clear().apply();
        if (mDatabase != null) {
            mDatabase.clear();
        }
        dispatchPendingCount();
        // An empty DELETE still reaches onObjectsRemoved, because dispatchChanges lets empty
        // DELETE lists through.
        dispatchChanges(SyncAction.DELETE, Collections.<ICheckIn>emptyList());
    }

    private void removeOldExchangeFiles() {
        final File[] files = new File(getCacheDir(), EXCHANGE_DIRECTORY).listFiles();
        if (files != null) {
            final long now = System.currentTimeMillis();
            for (File file : files) {
                // Uses the file's modified time. For example, a file written 25 hours ago is over
                // the 86,400,000 ms limit and is deleted.
                if (now - file.lastModified() > EXCHANGE_FILE_MAX_AGE && !file.delete()) {
                    Log.w(LOG_TAG, "Could not delete " + file);
                }
            }
        }
    }

    //endregion

    //region pending queue

    private void restorePending() {
        final ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
        try {
            final String pending = mPreferences.getString(KEY_PENDING, null);
            if (pending != null) {
                // Entries go back in the saved list order, and the LinkedHashMap keeps that order
                // for sendPending.
                final List<CheckInSyncObject> objects = mapper.readValue(pending, new TypeReference<List<CheckInSyncObject>>() {});
                for (CheckInSyncObject object : objects) {
                    mPending.put(object.getRemoteId(), object);
                }
            }
            final String deletedIds = mPreferences.getString(KEY_DELETED_IDS, null);
            if (deletedIds != null) {
                // A failure here or in the queue above stops the rest: entries read before the
                // error stay, the rest are lost, and only a log line remains.
                mDeletedIds.putAll(mapper.<Map<String, String>>readValue(deletedIds, new TypeReference<Map<String, String>>() {}));
            }
        } catch (Throwable t) {
            // A failure logs the error and keeps whatever was read before it.
            Log.e(LOG_TAG, "Could not restore pending check ins!", t);
        }
    }

    private void storePending() {
        final ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
        try {
            final String pending;
            final String deletedIds;
            // Both maps are serialized under one lock, so the saved queue and its deleted ids
            // always match each other.
            synchronized (mPending) {
                pending = mapper.writeValueAsString(new ArrayList<>(mPending.values()));
                deletedIds = mapper.writeValueAsString(mDeletedIds);
            }
            // apply saves in the background; the in-memory maps stay the source of truth while the
            // service runs.
            mPreferences.edit().putString(KEY_PENDING, pending).putString(KEY_DELETED_IDS, deletedIds).apply();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not store pending check ins!", t);
        }
        // Runs even if saving failed, so the count shown always follows the in-memory queue.
        dispatchPendingCount();
    }

    public int getPendingCheckInsCount() {
        synchronized (mPending) {
            return mPending.size();
        }
    }

    public void addOnPendingSyncCheckInsCountListener(final OnPendingSyncCheckInsCountListener listener) {
        if (listener != null && !mPendingCountListeners.contains(listener)) {
            mPendingCountListeners.add(listener);
        }
    }

    public void removeOnPendingSyncCheckInsCountListener(final OnPendingSyncCheckInsCountListener listener) {
        mPendingCountListeners.remove(listener);
    }

    private void dispatchPendingCount() {
        final int count = getPendingCheckInsCount();
        // The notification is updated on the calling thread; the listeners are called on the main
        // thread.
        SyncNotification.update(this, count);
        for (final OnPendingSyncCheckInsCountListener listener : mPendingCountListeners) {
            // Each listener gets the count taken above, not a value read later.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPendingSyncCheckInsCountChanged(count);
                }
            });
        }
    }

    //endregion

    //region sending to the server

    /** Asks the worker thread to send the queued changes. */
    private void requestSync() {
        // Does nothing before onCreate has made the handler; repeated calls only queue more
        // MESSAGE_SYNC messages, and startSyncIfNeeded ignores the extra ones.
        if (mWorkerHandler != null) {
            mWorkerHandler.sendEmptyMessage(MESSAGE_SYNC);
        }
    }

    /** Runs on the worker thread; starts one pass over the queue on the network thread. */
    private void startSyncIfNeeded() {
        final Session session = SessionController.getDefaultSession();
        synchronized (mPending) {
            // A pass needs a session, a connection and a non-empty queue; otherwise it waits for
            // the next trigger (a reachability change, a session change or a local change).
            if (mSyncRunning || mPending.isEmpty() || session == null || !InternetReachabilityManager.isOnline()) {
                return;
            }
            // The flag is set under the same lock as the check above, so only one of two messages
            // handled in a row starts a pass.
            mSyncRunning = true;
        }
        mNetworkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean sentAll = false;
                try {
                    // Server changes are taken first, so a change made elsewhere in the meantime
                    // is weighed against the waiting local one before anything is sent.
                    pullChanges(session);
                    // Runs even if pulling failed, because pullChanges catches its own errors.
                    sentAll = sendPending(session);
                } finally {
                    synchronized (mPending) {
                        mSyncRunning = false;
                    }
                }
                // Only a pass with no failure asks again; the next one starts only if changes were
                // queued meanwhile, otherwise the empty-queue check ends it.
                if (sentAll) {
                    requestSync();
                }
            }
        });
    }

    /**
     * Sends every queued change once, in order. Stops at the first failure that may pass
     * (network, server error) and leaves the rest queued. Runs on the network thread.
     *
     * @return true if every change that was queued at the start went through
     */
    private boolean sendPending(final Session session) {
        final List<CheckInSyncObject> snapshot;
        synchronized (mPending) {
            // A fixed copy, so changes queued during the pass wait for the next one, and removals
            // during it do not upset the loop.
            snapshot = new ArrayList<>(mPending.values());
        }
        for (final CheckInSyncObject pending : snapshot) {
            try {
                if (pending.getSyncAction() == SyncAction.DELETE) {
                    sendDelete(session, pending);
                } else {
                    // Reads the row as it is now, so the newest local edit is sent even if the
                    // entry was queued for an older one.
                    final CheckIn stored = queryOnWorker(pending.getRemoteId());
                    if (stored == null || stored.isDeleted()) {
                        // The row is gone or deleted, so there is nothing to send; -1 drops the
                        // entry without comparing versions.
                        removePending(pending, -1);
                    } else {
                        final CheckIn saved = sendCheckIn(session, stored);
                        // Passing the version that was sent keeps the entry if the row changed
                        // again during the call.
                        removePending(pending, stored.getVersion());
                        // The merge runs after the queue is updated; it is skipped inside when the
                        // row has a newer version than the one sent.
                        applyServerCopy(saved, stored.getVersion());
                    }
                }
            } catch (APIException e) {
                Log.w(LOG_TAG, "Could not sync check in " + pending.getRemoteId(), e);
                // A rejected change is dropped and the pass goes on; any other error ends the pass
                // and keeps this entry and the ones after it.
                if (isRejected(e)) {
                    removePending(pending, -1);
                } else {
                    // Returning false means no new pass is requested; the queue waits for the next
                    // trigger.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes in what changed on the server since the last load (all pages), if the first load was
     * done for this user. Runs on the network thread; a failure only leaves them for later.
     */
    private void pullChanges(final Session session) {
        // Needs a finished first load for the current user; before that, there is no mark to ask
        // "modified after" from.
        if (!mPreferences.contains(KEY_LAST_MODIFIED) || !isSameUser(session)) {
            return;
        }
        try {
            boolean hasMore = true;
            while (hasMore) {
                final CheckIns page = API.getInstance().callRequest(new CheckInsRequest.Builder()
                        .setSession(session)
                        .setLimit(PAGE_SIZE)
                        .setExpandCheckIns(false)
                        .setModifiedAfter(mPreferences.getLong(KEY_LAST_MODIFIED, 0))
                        .setIncludeDeleted(true)
                        .build());
                // Each page is merged on the worker, and the next request waits until the merge is
                // done.
                runOnWorker(new Runnable() {
                    @Override
                    public void run() {
                        applyServerPage(session, page, true, false);
                    }
                });
                // Each round reads KEY_LAST_MODIFIED again after the previous page moved it
                // forward. An empty page ends the loop even if the server says there is more.
                hasMore = page.hasMore() && page.getCheckIns() != null && !page.getCheckIns().isEmpty();
            }
        } catch (APIException e) {
            // A pull failure does not stop the send that follows; the waiting changes are sent
            // without the pulled server state.
            Log.w(LOG_TAG, "Could not load the server changes before syncing", e);
        }
    }

    /** A 4xx answer: sending the same change again cannot succeed. */
    private static boolean isRejected(final APIException e) {
        if (!(e instanceof APIServerException)) {
            return false;
        }
        final int code = ((APIServerException) e).getCode();
        // For example, 400, 403, 404 and 422 are rejected; 401, 408, 429, any 5xx and errors that
        // are not server errors are tried again.
        return code >= 400 && code < 500 && code != 401 && code != 408 && code != 429;
    }

    private void sendDelete(final Session session, final CheckInSyncObject pending) throws APIException {
        final String serverId;
        synchronized (mPending) {
            // The id is read under the lock, because applyServerCopy and applyLocalChange may add
            // or replace it on other threads.
            serverId = mDeletedIds.get(pending.getRemoteId());
        }
        try {
            if (serverId != null) {
                // Without a server id, nothing is sent, and only the local cleanup below runs.
                API.getInstance().callRequest(new DeleteCheckInRequest(session, serverId));
            }
        } catch (APIException e) {
            // 404 means the server no longer has the check-in, which counts as done; any other
            // error keeps the entry queued.
            if (!(e instanceof APIServerException && ((APIServerException) e).getCode() == 404)) {
                throw e;
            }
        }
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                // The row is removed only if it is still marked deleted; it is looked up again in
                // case an incoming change replaced it.
                final CheckIn stored = findStored(pending.getRemoteId(), true);
                if (stored != null && stored.isDeleted()) {
                    mDatabase.delete(stored);
                }
            }
        });
        synchronized (mPending) {
            mDeletedIds.remove(pending.getRemoteId());
        }
        // -1 drops the entry without a version check; it is still kept if applyLocalChange put a
        // new entry in its place.
        removePending(pending, -1);
    }

    /**
     * Uploads local photos (file: hrefs) first and stores their server hrefs, then sends the
     * check-in. Runs on the network thread.
     */
    @NonNull
    CheckIn sendCheckIn(final Session session, final CheckIn checkIn) throws APIException {
        // A missing or empty photos list skips the uploads and sends the check-in as it is.
        final List<Object> photos = checkIn.getPropertyAsList("photos");
        if (photos != null) {
            boolean uploaded = false;
            final List<Object> newPhotos = new ArrayList<>(photos.size());
            for (Object photo : photos) {
                Object newPhoto = photo;
                if (photo instanceof Map) {
                    final Object href = ((Map<?, ?>) photo).get("href");
                    final Uri uri = href != null ? Uri.parse(href.toString()) : null;
                    // Only file: hrefs are uploaded; other photos, and photos that are not maps,
                    // pass through unchanged.
                    if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
                        final HashMap<String, Object> response = API.getInstance().callRequest(new PhotoUploadRequest(session, uri));
                        if (response != null && response.get("href") != null) {
                            // A copy with string keys and the new href; the original map in the
                            // check-in is left as it was.
                            final HashMap<String, Object> replaced = new HashMap<>();
                            for (Map.Entry<?, ?> entry : ((Map<?, ?>) photo).entrySet()) {
                                replaced.put(String.valueOf(entry.getKey()), entry.getValue());
                            }
                            replaced.put("href", response.get("href").toString());
                            newPhoto = replaced;
                            uploaded = true;
                        }
                    }
                }
                newPhotos.add(newPhoto);
            }
            // The property is replaced only if at least one upload worked. An upload error ends
            // the call before the check-in is sent, so it is not saved on the server.
            if (uploaded) {
                checkIn.setProperty("photos", newPhotos);
            }
        }
        // The same request saves both new and existing check-ins; the server tells them apart by
        // id or remote id.
        final CheckIn saved = API.getInstance().callRequest(new NewCheckInRequest(session, checkIn));
        // A null answer is a plain APIException, which isRejected treats as worth trying again.
        if (saved == null) {
            throw new APIException("Empty answer to check in " + checkIn.getRemoteId());
        }
        return saved;
    }

    /**
     * Stores what the server answered for a sent check-in, unless the row was changed again
     * while it was on its way (then the newer change stays queued and is sent next).
     */
    private void applyServerCopy(final CheckIn saved, final int sentVersion) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                final CheckIn stored = findStored(saved.getRemoteId(), true);
                // The server copy is stored only if no newer local edit exists. For example, sent
                // version 3 with stored 3 is merged; stored 4 falls to the branch below.
                if (stored != null && !stored.isDeleted() && stored.getVersion() <= sentVersion) {
                    final CheckIn merged = mergeServerCopy(stored, saved);
                    if (mDatabase.put(merged)) {
                        dispatchChanges(SyncAction.UPDATE, Collections.<ICheckIn>singletonList(merged));
                    }
                } else if (stored != null && stored.getId() == null && saved.getId() != null) {
                    stored.setId(saved.getId());
                    mDatabase.put(stored);
                    // A row deleted while its insert was in flight had no server id when deleted,
                    // so nothing was queued then; now a DELETE with the new id is queued.
                    if (stored.isDeleted()) {
                        synchronized (mPending) {
                            mDeletedIds.put(stored.getRemoteId(), saved.getId());
                            mPending.put(stored.getRemoteId(), new CheckInSyncObject(stored.getRemoteId(), SyncAction.DELETE, false));
                        }
                        storePending();
                    }
                }
            }
        });
    }

    /**
     * The server copy, with the properties the server left out as fragments ("#name") taken from
     * the local row when it has them.
     */
    @NonNull
    private static CheckIn mergeServerCopy(@NonNull final CheckIn local, @NonNull final CheckIn server) {
        final CheckIn merged = new CheckIn(server.getPrimaryValues(), server.getSecondaryValues());
        // For example, if the server sends the fragment form of "comments" and the local row holds
        // "comments", the merged copy gets the local value in place of the fragment.
        for (String key : server.propertiesList()) {
            final String property = APIObjectUtils.isFragment(key) ? APIObjectUtils.propertyOfFragment(key) : null;
            // If the local row lacks the property, the fragment key stays as the server sent it.
            if (property != null && local.containsProperty(property)) {
                merged.removeProperty(key);
                merged.setProperty(property, local.getProperty(property));
            }
        }
        return merged;
    }

    /**
     * Drops a sent change from the queue, unless it was replaced meanwhile or (sentVersion >= 0)
     * the stored row has a newer version than the one sent. Never call it holding mPending: it
     * waits for the worker thread, which takes that lock too.
     */
    private void removePending(final CheckInSyncObject sent, final int sentVersion) {
        boolean remove = true;
        // Any negative version skips the row check and removes the entry.
        if (sentVersion >= 0) {
            final CheckIn stored = queryOnWorker(sent.getRemoteId());
            // For example, sent 3 and stored 3 gives remove; stored 4 keeps the entry so the next
            // pass sends version 4; a missing or deleted row gives remove.
            remove = stored == null || stored.getVersion() <= sentVersion;
        }
        if (remove) {
            synchronized (mPending) {
                // An identity check: if a different entry has taken this remote id, such as a
                // DELETE queued meanwhile, that entry stays.
                if (mPending.get(sent.getRemoteId()) == sent) {
                    mPending.remove(sent.getRemoteId());
                }
            }
        }
        // Saves and updates the count even if nothing was removed.
        storePending();
    }

    /**
     * Sends one check-in now, outside the queue, and reports the server copy on the main thread.
     */
    public void forceSyncCheckIn(@NonNull final ICheckIn checkIn, @Nullable final OnCheckInForceSyncListener listener) {
        // The session is read on the calling thread when the call is made, not when the send runs.
        final Session session = SessionController.getDefaultSession();
        // Runs on the same single thread as sync passes, so it never overlaps one.
        mNetworkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (session == null) {
                        throw new APIException("No session");
                    }
                    // A copy, so the photo hrefs replaced in sendCheckIn do not change the
                    // caller's object.
                    final CheckIn local = new CheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues());
                    final CheckIn saved = sendCheckIn(session, local);
                    applyServerCopy(saved, local.getVersion());
                    final CheckInSyncObject pending;
                    synchronized (mPending) {
                        pending = mPending.get(local.getRemoteId());
                    }
                    // A queued DELETE is left alone; an insert or update entry is dropped only if
                    // the row was not edited past the version that was sent.
                    if (pending != null && pending.getSyncAction() != SyncAction.DELETE) {
                        removePending(pending, local.getVersion());
                    }
                    // The listener gets the server copy with fragments filled from the check-in
                    // that was sent, whether or not applyServerCopy stored it.
                    final CheckIn result = mergeServerCopy(local, saved);
                    if (listener != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCheckInSyncSucceed(result);
                            }
                        });
                    }
                } catch (final APIException e) {
                    if (listener != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCheckInSyncFailed(e);
                            }
                        });
                    }
                }
            }
        });
    }

    //endregion

    //region loading from the server

    public boolean initialDataLoadCompleted() {
        return mPreferences.getBoolean(KEY_INITIAL_LOAD_COMPLETED, false);
    }

    public boolean canLoadOlder() {
        // True until a page with no more results is applied.
        return mPreferences.getBoolean(KEY_CAN_LOAD_OLDER, true);
    }

    /**
     * Loads what changed on the server since the last load (deleted check-ins included, oldest
     * change first); the very first time, the newest page. The listener is told on the main
     * thread; when the answer has more, the caller asks again.
     */
    public void loadNewest(@Nullable final OnLoadResultsListener listener) {
        final Session session = SessionController.getDefaultSession();
        // For example, after another user signs in, the stored mark belongs to the other account,
        // so a first load is done.
        final boolean first = !mPreferences.contains(KEY_LAST_MODIFIED) || !isSameUser(session);
        final CheckInsRequest.Builder builder = new CheckInsRequest.Builder()
                .setSession(session)
                .setLimit(PAGE_SIZE)
                .setExpandCheckIns(false);
        // Only incremental loads ask for deleted rows, because applyServerPage must remove them
        // locally.
        if (!first) {
            builder.setModifiedAfter(mPreferences.getLong(KEY_LAST_MODIFIED, 0)).setIncludeDeleted(true);
        }
        load(session, builder.build(), true, first, listener);
    }

    /** Loads the page of check-ins older than the oldest one loaded so far. */
    public void loadOlder(@Nullable final OnLoadResultsListener listener) {
        final Session session = SessionController.getDefaultSession();
        final CheckInsRequest.Builder builder = new CheckInsRequest.Builder()
                .setSession(session)
                .setLimit(PAGE_SIZE)
                .setExpandCheckIns(false);
        // Without a mark for this user, the request has no upper bound and returns the newest
        // page.
        if (mPreferences.contains(KEY_OLDEST_TIMESTAMP) && isSameUser(session)) {
            builder.setTimestampBefore(mPreferences.getLong(KEY_OLDEST_TIMESTAMP, 0));
        }
        // newest is false, so this page never moves the last-modified mark, and it always moves
        // the oldest mark and canLoadOlder.
        load(session, builder.build(), false, !mPreferences.contains(KEY_LAST_MODIFIED), listener);
    }

    private boolean isSameUser(final Session session) {
        // A null session or user id counts as another user.
        return session != null && session.getUserId() != null && session.getUserId().equals(mPreferences.getString(KEY_USER_ID, null));
    }

    private void load(final Session session, final CheckInsRequest request, final boolean newest, final boolean first, final OnLoadResultsListener listener) {
        // With no session, nothing is sent; the listener still hears of the failure on the main
        // thread.
        if (session == null) {
            reportLoad(listener, request, null, new APIException("No session"));
            return;
        }
        mNetworkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final CheckIns checkIns = API.getInstance().callRequest(request);
                    // The page is merged before the listener hears of it, so queries made in the
                    // callback already see the new rows.
                    runOnWorker(new Runnable() {
                        @Override
                        public void run() {
                            applyServerPage(session, checkIns, newest, first);
                        }
                    });
                    // The listener gets the raw server page, not the merged rows.
                    reportLoad(listener, request, checkIns, null);
                } catch (APIException e) {
                    Log.w(LOG_TAG, "Could not load check ins", e);
                    reportLoad(listener, request, null, e);
                }
            }
        });
    }

    private void reportLoad(final OnLoadResultsListener listener, final CheckInsRequest request, final CheckIns checkIns, final APIException exception) {
        if (listener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (exception == null) {
                        listener.onLoadResultsSuccess(request, checkIns);
                    } else {
                        listener.onLoadResultsFailure(request, exception);
                    }
                }
            });
        }
    }

    /**
     * Merges one server page into the store (the rules are in the class comment) and moves the
     * paging marks. Runs on the worker thread.
     */
    void applyServerPage(final Session session, final CheckIns page, final boolean newest, final boolean first) {
        final List<ICheckIn> serverCheckIns = page.getCheckIns() != null ? page.getCheckIns() : Collections.<ICheckIn>emptyList();
        final List<ICheckIn> toPut = new ArrayList<>();
        final List<ICheckIn> added = new ArrayList<>();
        final List<ICheckIn> changed = new ArrayList<>();
        final List<ICheckIn> removed = new ArrayList<>();
        // 0 when no load has happened yet; the max below then takes the first modified value seen.
        long lastModified = mPreferences.getLong(KEY_LAST_MODIFIED, 0);
        // Long.MAX_VALUE lets the first timestamp win the min; it stays MAX_VALUE when nothing
        // counted, and is then not saved.
        long oldestTimestamp = mPreferences.getLong(KEY_OLDEST_TIMESTAMP, Long.MAX_VALUE);
        boolean pendingChanged = false;
        for (ICheckIn serverCheckIn : serverCheckIns) {
            final CheckIn checkIn = toApiCheckIn(serverCheckIn);
            if (checkIn.getModified() != null) {
                // Deleted rows count as well, so a page made only of deletions still moves the
                // mark forward.
                lastModified = Math.max(lastModified, checkIn.getModified());
            }
            // Only older loads and first loads move the oldest mark, and deleted rows never do.
            if (!checkIn.isDeleted() && (!newest || first)) {
                oldestTimestamp = Math.min(oldestTimestamp, checkIn.getTimeStamp());
            }
            CheckIn.generateAndFillRemoteIdPropertyIfNeeded(checkIn);
            final String remoteId = checkIn.getRemoteId();
            CheckIn stored = findStored(remoteId, true);
            // A server row whose remote id is unknown locally is matched by server id instead.
            if (stored == null && checkIn.getId() != null) {
                final CheckInsCursor byId = mDatabase.queryByProperty("id", checkIn.getId(), true);
                if (byId != null) {
                    try {
                        if (byId.getCount() > 0) {
                            final ICheckIn row = byId.getObjectAtPosition(0);
                            stored = new CheckIn(row.getPrimaryValues(), row.getSecondaryValues());
                            // The row keeps its local remote id, so the queue entry and later
                            // lookups still match it.
                            checkIn.setProperty("remoteid", stored.getRemoteId());
                        }
                    } finally {
                        byId.close();
                    }
                }
            }
            final CheckInSyncObject pending;
            synchronized (mPending) {
                // The entry is read once; the branches below decide with this copy.
                pending = mPending.get(checkIn.getRemoteId());
            }
            // A server deletion always wins, even over a waiting local change, which is dropped
            // together with its deleted id.
            if (checkIn.isDeleted()) {
                if (stored != null) {
                    mDatabase.delete(stored);
                    // A row already marked deleted was reported when it was marked, so it is not
                    // reported again.
                    if (!stored.isDeleted()) {
                        removed.add(stored);
                    }
                }
                if (pending != null) {
                    synchronized (mPending) {
                        mPending.remove(checkIn.getRemoteId());
                        mDeletedIds.remove(checkIn.getRemoteId());
                    }
                    pendingChanged = true;
                }
            } else if (pending != null && (pending.getSyncAction() == SyncAction.DELETE
                    || stored == null || checkIn.getVersion() <= stored.getVersion())) {
                // Reached when the waiting change is a DELETE, when there is no local row, or when
                // the server version is not higher. For example, stored v5 and server v5 keep the
                // local change; server v6 would replace it.
                Log.d(LOG_TAG, "Keeping local change of " + checkIn.getRemoteId());
            } else {
                // The server copy is newer than the waiting change, so that change is dropped and
                // never sent.
                if (pending != null) {
                    synchronized (mPending) {
                        mPending.remove(checkIn.getRemoteId());
                    }
                    pendingChanged = true;
                }
                // A known row keeps its local values for properties the server sent only as
                // fragments.
                final CheckIn merged = stored != null ? mergeServerCopy(stored, checkIn) : checkIn;
                // Without a waiting change, an older server version is still skipped. For example,
                // stored 7 and server 6 leave the row alone.
                if (stored != null && merged.getVersion() < stored.getVersion()) {
                    continue;
                }
                toPut.add(merged);
                (stored == null ? added : changed).add(merged);
            }
        }
        if (!toPut.isEmpty()) {
            // All accepted rows are written in one call; deletions were already done one by one
            // above.
            mDatabase.put(toPut);
        }
        final SharedPreferences.Editor editor = mPreferences.edit();
        if (session != null) {
            // Records whose data the marks now describe; isSameUser compares against it.
            editor.putString(KEY_USER_ID, session.getUserId());
        }
        // Only newest loads move the last-modified mark, and they also mark the first load as
        // done.
        if (newest) {
            editor.putLong(KEY_LAST_MODIFIED, lastModified);
            editor.putBoolean(KEY_INITIAL_LOAD_COMPLETED, true);
        }
        // Written only if this page had a non-deleted row that counted above.
        if (oldestTimestamp != Long.MAX_VALUE) {
            editor.putLong(KEY_OLDEST_TIMESTAMP, oldestTimestamp);
        }
        // An incremental newest load leaves the flag alone, because its hasMore is about changes,
        // not older pages.
        if (!newest || first) {
            editor.putBoolean(KEY_CAN_LOAD_OLDER, page.hasMore());
        }
        // commit writes before returning, so the next pullChanges round reads the new mark.
        editor.commit();
        // The queue is saved again only if a server row dropped a waiting change.
        if (pendingChanged) {
            storePending();
        }
        // Listeners hear the changes after the rows and marks are written.
        dispatchChanges(SyncAction.INSERT, added);
        dispatchChanges(SyncAction.UPDATE, changed);
        if (!removed.isEmpty()) {
            dispatchChanges(SyncAction.DELETE, removed);
        }
    }

    //endregion

    //region fragment properties (CheckInsFragmentsLoader)

    @Override
    public <T> T loadFragmentPropertyFromCache(@NonNull final ICheckIn checkIn, @NonNull final Class<T> fragmentClass, @NonNull final String fragmentName) {
        // Accepts either a fragment name or a plain property name.
        final String property = APIObjectUtils.propertyOfFragment(fragmentName) != null ? APIObjectUtils.propertyOfFragment(fragmentName) : fragmentName;
        // The check-in's own value comes first, then the stored row (not deleted); null counts as
        // missing.
        Object value = checkIn.containsProperty(property) ? checkIn.getProperty(property) : null;
        // Reads the store on the calling thread, not through the worker; before the store exists,
        // only the check-in's own value is used.
        if (value == null && mDatabase != null) {
            final CheckIn stored = findStored(checkIn.getRemoteId(), false);
            if (stored != null && stored.containsProperty(property)) {
                value = stored.getProperty(property);
            }
        }
        T rv = null;
        if (value != null) {
            try {
                // A conversion error gives null, and loadFragmentProperty then fetches from the
                // server.
                rv = ObjectMapperProvider.getSharedJsonInstance().convertValue(value, fragmentClass);
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Could not convert cached property \"" + property + "\"!", t);
            }
        }
        return rv;
    }

    /**
     * From the check-in or the store if there, otherwise from the server (and then kept in the
     * store, without telling the listeners: the check-in itself did not change).
     */
    @Override
    public <T> T loadFragmentProperty(@NonNull final ICheckIn checkIn, @NonNull final Class<T> fragmentClass, @NonNull final String fragmentName) throws APIException {
        T rv = loadFragmentPropertyFromCache(checkIn, fragmentClass, fragmentName);
        final String property = APIObjectUtils.propertyOfFragment(fragmentName);
        // A server fetch needs a fragment name that maps to a property, and a server id.
        if (rv == null && property != null && checkIn.getId() != null) {
            // Blocks the calling thread until the server answers; uses the current default
            // session.
            final JsonNode node = API.getInstance().callRequest(new CheckInFragmentRequest<>(SessionController.getDefaultSession(), checkIn.getId(), JsonNode.class, property));
            if (node != null) {
                final ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
                final Object value = mapper.convertValue(node, Object.class);
                // Waits until the worker has updated the row, so a later cache read finds the
                // value.
                runOnWorker(new Runnable() {
                    @Override
                    public void run() {
                        final CheckIn stored = findStored(checkIn.getRemoteId(), false);
                        if (stored != null) {
                            // The fragment key is replaced by the full property; update, not put,
                            // and no change is told to listeners.
                            stored.removeProperty(APIObjectUtils.createFragmentForProperty(property));
                            stored.setProperty(property, value);
                            mDatabase.update(stored);
                        }
                    }
                });
                // Converted from the server node directly, whether or not the store update found a
                // row.
                rv = mapper.convertValue(node, fragmentClass);
            }
        }
        return rv;
    }

    @Override
    public <T> void loadFragmentPropertyAsynchronous(@NonNull final ICheckIn checkIn, @NonNull final Class<T> fragmentClass, @NonNull final String fragmentName, final API.OnAPIAsyncResponse<T> callback) {
        loadFragmentPropertyAsynchronous(checkIn, fragmentClass, fragmentName, callback, mMainHandler);
    }

    @Override
    public <T> void loadFragmentPropertyAsynchronous(@NonNull final ICheckIn checkIn, @NonNull final Class<T> fragmentClass, @NonNull final String fragmentName, final API.OnAPIAsyncResponse<T> callback, final Handler handler) {
        // The cache read runs on the calling thread.
        final T cached = loadFragmentPropertyFromCache(checkIn, fragmentClass, fragmentName);
        if (cached != null) {
            if (callback != null) {
                // A cached value reaches the callback directly on the calling thread, and handler
                // is not used.
                callback.onAPIRequestSuccess(null, cached);
            }
            return;
        }
        // A null handler means the reply goes to the main thread.
        final Handler replyHandler = handler != null ? handler : mMainHandler;
        mNetworkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                APIException failure = null;
                try {
                    // Waits behind any sync pass or load already on the network thread.
                    result = loadFragmentProperty(checkIn, fragmentClass, fragmentName);
                } catch (APIException e) {
                    failure = e;
                }
                final T finalResult = result;
                final APIException finalFailure = failure;
                if (callback != null) {
                    replyHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalFailure == null) {
                                callback.onAPIRequestSuccess(null, finalResult);
                            } else {
                                callback.onAPIRequestFailure(null, finalFailure);
                            }
                        }
                    });
                }
            }
        });
    }

    //endregion

    //region queries

    /** Synchronous; runs on the worker thread when called from elsewhere. */
    public CheckInsCursor queryCheckInsByProperty(final String propertyName, final Object propertyValue) {
        // Registered so the cursor is told of later changes until it is closed.
        return register(callOnWorker(new Query<CheckInsCursor>() {
            @Override
            public CheckInsCursor run() {
                return mDatabase.queryByProperty(propertyName, propertyValue);
            }
        }));
    }

    public CheckInsCursor queryCheckInsByType(final String type, final String subtype) {
        return queryCheckInsByType(type, subtype, null);
    }

    public CheckInsCursor queryCheckInsByType(final String type, final String subtype, final Long timestampInDays) {
        return register(callOnWorker(new Query<CheckInsCursor>() {
            @Override
            public CheckInsCursor run() {
                // A null timestampInDays is passed on as it is.
                return mDatabase.queryByType(type, subtype, timestampInDays);
            }
        }));
    }

    public void queryCheckInsByPropertyAsynchronously(final String propertyName, final Object propertyValue, final OnQueryResultsListener<CheckInsCursor> listener) {
        queryAsynchronously(new Query<CheckInsCursor>() {
            @Override
            public CheckInsCursor run() {
                return mDatabase.queryByProperty(propertyName, propertyValue);
            }
        }, listener);
    }

    public void queryCheckInsByTypeAsynchronously(final String type, final String subtype, final OnQueryResultsListener<CheckInsCursor> listener) {
        queryCheckInsByTypeAsynchronously(type, subtype, null, listener);
    }

    public void queryCheckInsByTypeAsynchronously(final String type, final String subtype, final Long timestampInDays, final OnQueryResultsListener<CheckInsCursor> listener) {
        queryAsynchronously(new Query<CheckInsCursor>() {
            @Override
            public CheckInsCursor run() {
                return mDatabase.queryByType(type, subtype, timestampInDays);
            }
        }, listener);
    }

    /**
     * Check-ins of a type with a timestamp (in ms) between from and to; note the order: to, then
     * from, as in {@link CheckInsDatabase#queryByType(String, String, Long, Long)}.
     */
    public void queryCheckInsByTypeAsynchronously(final String type, final String subtype, final Long toTimestamp, final Long fromTimestamp, final OnQueryResultsListener<CheckInsCursor> listener) {
        queryAsynchronously(new Query<CheckInsCursor>() {
            @Override
            public CheckInsCursor run() {
                return mDatabase.queryByType(type, subtype, toTimestamp, fromTimestamp);
            }
        }, listener);
    }

    public void queryCheckInsStatisticsAsynchronously(final Statistic[] statistics, final String type, final String subtype, final Long fromTimestamp, final Long toTimestamp, final OnQueryResultsListener<Number[]> listener) {
        queryAsynchronously(new Query<Number[]>() {
            @Override
            public Number[] run() {
                return mDatabase.queryStatistics(statistics, type, subtype, fromTimestamp, toTimestamp);
            }
        }, listener);
    }

    public void queryForLatestActivityPrioritiesAsynchronously(final OnQueryResultsListener<SortedSet<ActivityPriority>> listener) {
        queryAsynchronously(new Query<SortedSet<ActivityPriority>>() {
            @Override
            public SortedSet<ActivityPriority> run() {
                return mDatabase.queryForLatestActivityPriorities();
            }
        }, listener);
    }

    public void queryTimelineAsynchronously(final OnQueryResultsListener<TimelineCursor> listener) {
        queryAsynchronously(new Query<TimelineCursor>() {
            @Override
            public TimelineCursor run() {
                return mDatabase.queryTimeline();
            }
        }, listener);
    }

    private interface Query<T> {
        T run();
    }

    private <T> void queryAsynchronously(final Query<T> query, final OnQueryResultsListener<T> listener) {
        // Runs on the worker, so the main thread is never blocked by the query.
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    // A failed query gives null, and the listener still hears with that null.
                    result = register(query.run());
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Query failed!", t);
                }
                final T finalResult = result;
                // A null listener still runs the query and registers its cursor.
                if (listener != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryResults(finalResult);
                        }
                    });
                }
            }
        });
    }

    /** Runs the query on the worker thread (where the store is opened) and waits for it. */
    private <T> T callOnWorker(final Query<T> query) {
        // On the worker itself, the query runs directly; posting and waiting there would block
        // forever, because the waiting thread is the only one that could run it.
        if (Looper.myLooper() == mWorkerThread.getLooper()) {
            return query.run();
        }
        // Arrays hold the result and the flag so the posted runnable can set them; the lock on
        // done makes the values visible to the waiting thread.
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        // The flag is set in finally, so a failed query still wakes the waiter, which then gets
        // null.
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = query.run();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Query failed!", t);
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            // The loop covers spurious wakeups: it waits until the runnable has set the flag.
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // On interrupt, the flag is set again and waiting stops; the result may still
                    // be null.
                    break;
                }
            }
        }
        @SuppressWarnings("unchecked")
        final T rv = (T) result[0];
        return rv;
    }

    private void runOnWorker(final Runnable runnable) {
        // Blocks until the runnable has run on the worker; errors are logged there and not thrown
        // to the caller.
        callOnWorker(new Query<Void>() {
            @Override
            public Void run() {
                runnable.run();
                return null;
            }
        });
    }

    @Nullable
    private CheckIn queryOnWorker(final String remoteId) {
        return callOnWorker(new Query<CheckIn>() {
            @Override
            public CheckIn run() {
                // Deleted rows are left out, so sendPending and removePending treat a deleted row
                // as gone.
                return findStored(remoteId, false);
            }
        });
    }

    //endregion

    //region change notifications

    public void addOnCheckInsChangeListener(final ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> listener) {
        if (listener != null && !mChangeListeners.contains(listener)) {
            mChangeListeners.add(listener);
        }
    }

    public void removeOnCheckInsChangeListener(final ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> listener) {
        mChangeListeners.remove(listener);
    }

    /** Open cursors are told of later changes until they are closed. */
    @SuppressWarnings("unchecked")
    private <T> T register(final T result) {
        // Only ObjectCursor results are registered; other query results pass through unchanged.
        if (result instanceof ObjectCursor) {
            synchronized (mOpenCursors) {
                mOpenCursors.add(new WeakReference<>((ObjectCursor<?, ICheckIn>) result));
            }
        }
        return result;
    }

    private void dispatchChanges(final SyncAction action, final List<ICheckIn> checkIns) {
        // Empty lists are skipped except for DELETE, which clearSyncData uses to report a cleared
        // store.
        if (checkIns.isEmpty() && action != SyncAction.DELETE) {
            return;
        }
        // An unmodifiable copy shared by all listeners, so later changes to the caller's list do
        // not reach them.
        final List<ICheckIn> data = Collections.unmodifiableList(new ArrayList<>(checkIns));
        // Registered listeners plus the listener of each live cursor, gathered in one list before
        // anything is posted.
        final List<ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn>> targets = new ArrayList<>(mChangeListeners);
        synchronized (mOpenCursors) {
            for (Iterator<WeakReference<ObjectCursor<?, ICheckIn>>> iterator = mOpenCursors.iterator(); iterator.hasNext(); ) {
                final ObjectCursor<?, ICheckIn> cursor = iterator.next().get();
                // Collected or closed cursors are dropped here, so the list shrinks as cursors
                // close.
                if (cursor == null || cursor.isClosed()) {
                    iterator.remove();
                } else if (cursor.getObjectDatabaseChangeListener() != null) {
                    targets.add(cursor.getObjectDatabaseChangeListener());
                }
            }
        }
        for (final ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> listener : targets) {
            // Every listener is called on the main thread, whichever thread reported the change.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchNotification(action, listener, data);
                }
            });
        }
    }

    private static void dispatchNotification(final SyncAction action, final ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> listener, final List<ICheckIn> data) {
        try {
            switch (action) {
                case INSERT:
                    listener.onObjectsAdded(data);
                    break;
                case UPDATE:
                    listener.onObjectsChanged(data);
                    break;
                case DELETE:
                    listener.onObjectsRemoved(data);
                    break;
            }
        } catch (Throwable t) {
            // A listener that throws is only logged; each listener runs in its own posted task, so
            // the others are still called.
            Log.e(LOG_TAG, "Could not inform listener!", t);
        }
    }

    //endregion
}
