/*
 * Drives the soundscapes screen: the constructor loads the soundscape list off the main thread,
 * wraps each entry, ticks the entry whose local path matches the saved setting, and hands the list
 * to the view. Preview taps either queue a download or start and stop playback, and selection taps
 * save the chosen file path when the user is premium or the item counts as free. The fields
 * currentlyPlayingItem, selectedSoundscape, downloadQueue and isPremium are shared by these paths.
 * The premium observer is added in onResume and removed in onPause, and onDestroy releases the
 * player and drops the view and activity.
 */
package com.tellalio.android.sleeptime.presenter;

import android.app.Activity;
import android.text.TextUtils;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.events.FBLogEventsHelper;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.PermissionRequestBehavior;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.instantheartrate.viewwrapper.SoundscapeDataItemWrapper;
import com.tellalio.android.sleeptime.service.SoundscapeDataService;
import com.tellalio.android.sleeptime.service.SoundscapeMediaPlayer;
import com.tellalio.android.sleeptime.settings.SoundscapesSettings;
import com.tellalio.android.sleeptime.util.DownloadAudioTask;
import com.tellalio.android.sleeptime.view.SoundscapesView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SoundscapesPresenterImpl implements SoundscapesPresenter,
        PremiumStatusHandler.PremiumWatcher {

    private static final String TAG = "SoundscapesPresenterImpl";
    /**
     * Stays false until the premium observer delivers a status, so premium items cannot be
     * selected before then.
     */
    private boolean isPremium;
    private SoundscapesView view;
    private CompositeDisposable subscriptionList = new CompositeDisposable();
    private Activity activity;
    private final SoundscapeMediaPlayer soundscapeMediaService;
    private final SoundscapesSettings settings;

    private SoundscapeDataItemWrapper currentlyPlayingItem;
    private SoundscapeDataItemWrapper selectedSoundscape;
    private FBLogEventsHelper logger;

    public List<SoundscapeDataItemWrapper> soundscapeMusicModel;

    /**
     * Items with a download in flight, used to stop a second tap from starting a duplicate
     * download.
     */
    private List<SoundscapeDataItemWrapper> downloadQueue = new ArrayList<SoundscapeDataItemWrapper>();

    private SoundscapeDataService soundscapeService;
    /**
     * Time in milliseconds of the last progress-driven refresh; it starts at 0, so the first
     * progress update always refreshes.
     */
    private long lastScreenUpdate = 0;

    public SoundscapesPresenterImpl(final Activity context, SoundscapesView view) {
        this.soundscapeService = SoundscapeDataService.newInstance();
        this.soundscapeMediaService = new SoundscapeMediaPlayer();
        logger = new FBLogEventsHelper(context);
        this.activity = context;
        this.view = view;

        settings = new SoundscapesSettings();

        // Starts the asynchronous list load; the view receives the list later on the main thread
        // in onSuccess.
        parseJsonSoundscapes();

        view.setDuration(settings.getSoundscapeDuration());
        view.setVolume(settings.getSoundscapeVolume());
        view.setStartWhenAlarmSet(settings.getStartWhenAlarmSet());
    }

    @Override
    public void onDestroy() {
        view = null;
        soundscapeMediaService.release();

        activity = null;
        subscriptionList.dispose();
    }

    @Override
    public void onPause() {
        PremiumStatusHandler.removePremiumObserver(this);
        // clear() disposes every subscription but keeps the container usable, so a list load still
        // in flight is cancelled here and its onSuccess never runs.
        subscriptionList.clear();
        soundscapeMediaService.stop();
        // Resets the playing marker so nothing shows as active after playback is stopped.
        clearUi();
    }

    private void clearUi() {
        if (currentlyPlayingItem != null){
            currentlyPlayingItem.setActive(false);
            currentlyPlayingItem = null;
        }
    }

    @Override
    public void onResume() {
        PremiumStatusHandler.addPremiumObserver(this);
    }

    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable,
                       PremiumStatus data) {
        // A null status is ignored and the last known premium flag is kept.
        if (data != null) {
            isPremium = data.isPremium();
            view.refreshSoundscapes(isPremium);
        }
    }

    @Override
    public void onVolumeChanged(int progress) {
        // Maps the 0–100 slider position to the player's 0–1 range; for example, 75 becomes 0.75f
        // and is both applied and saved.
        float volume = progress / 100f;
        soundscapeMediaService.setVolume(volume);
        settings.setSoundScapeVolume(volume);
    }

    @Override
    public void onStartWhenAlarmSetChanged(boolean checked) {
        settings.setStartWhenAlarmSet(checked);
    }

    @Override
    public void onItemPreviewRequested(final SoundscapeDataItemWrapper itemWrapper) {
        // A missing file always leads to a download, which plays the item itself once it finishes.
        // Tapping the item that is already playing stops it, and any other tap switches playback
        // to that item.
        if (!itemWrapper.item.fileExists()) {
            addItemToDownload(itemWrapper);
        } else if (itemWrapper == currentlyPlayingItem){
             onPauseSound();
        } else {
            onPlaySound(itemWrapper);
        }
    }

    @Override
    public void onItemSelected(SoundscapeDataItemWrapper item) {
        // Free users can select only items that isPremiumSound rejects; other taps do nothing,
        // with no feedback.
        if (isPremium || !isPremiumSound(item)) {
            // Unchecks the previous choice so that at most one item stays checked.
            if (selectedSoundscape != null) {
                selectedSoundscape.setChecked(false);
            }
            selectedSoundscape = item;
            if (!item.fileExists()) {
                addItemToDownload(item);
            }
            item.setChecked(true);
            // The path is saved even before the download finishes; if the download or the
            // permission fails, clearCurrentSelectionOnError removes it again.
            settings.setSoundscapeFilePath(item);
            view.refreshSoundscapes(isPremium);
        }
    }

    @Override
    public void onPremiumSelected() {
        PremiumPurchaseActivity.start(activity);
        logger.logPremiumOpenedFromSoundscapes();
    }

    @Override
    public void onDurationChanged(int durationCount) {
        settings.setSoundScapeDuration(durationCount);
    }

    private boolean isPremiumSound(SoundscapeDataItemWrapper playingItem) {
        // Only the item at index 0 counts as free. An item not in the list gets index -1 and also
        // counts as free, so with a list of A, B, C only A and unknown items pass.
        return soundscapeMusicModel.indexOf(playingItem) > 0;
    }

    private void addItemToDownload(final SoundscapeDataItemWrapper item) {
        // Runs only once storage permission is granted; the queue check and the add happen
        // together so that a repeated tap cannot queue the item twice.
        final IfGrantedThen executeOnSuccess = new IfGrantedThen() {
            @Override
            public void run() {
                // start download after adding item to queue
                if (!downloadQueue.contains(item)) {
                    downloadQueue.add(item);
                    downloadItem(item);
                }
            }
        };

        PermissionsHandler.withContextOf(activity)
                .tryToObtain(Permissions.Preset.EXTERNAL_STORAGE,
                        PermissionRequestBehavior
                                .getDefault(),
                        executeOnSuccess,
                        unselectItemIfCurrent(item)
                );
    }

    /**
     * On a refused permission, rolls back the selection but only if this item is the one saved in
     * settings.
     */
    private IfNotGrantedThen unselectItemIfCurrent(final SoundscapeDataItemWrapper item) {
        return new IfNotGrantedThen() {
            @Override
            public void run() {
                clearCurrentSelectionOnError(item);
            }
        };
    }

    private void clearCurrentSelectionOnError(SoundscapeDataItemWrapper item) {
        // Compares by local path rather than by object, so it works for the item from a download
        // callback as well as for the one in the list.
        if (item.getLocalUrl().equals(settings.getSoundscapeFilePath()))
        {
            item.setChecked(false);
            settings.clearSoundscapeFilePath();
            view.refreshSoundscapes(isPremium);
        }
    }

    private void downloadItem(final SoundscapeDataItemWrapper wrapper) {
        DownloadAudioTask task = new DownloadAudioTask(wrapper.item.getAudio(), wrapper.getRemoteUrl()) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (view != null) {
                    // values[0] is the progress figure reported by the task, and refreshes are
                    // throttled by requestViewRefresh.
                    wrapper.progress = values[0];
                    requestViewRefresh();
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                // Resets progress to -1 and dequeues the item whether the download succeeded or
                // failed.
                wrapper.progress = -1;
                downloadQueue.remove(wrapper);
                view.refreshSoundscapes(isPremium);

                if (error == null) {
                    // Plays the finished download right away, but only while the activity is not
                    // finishing.
                    if (ContextUtils.isNotFinishing(activity)) {
                        onPlaySound(wrapper);
                    }
                } else {
                    view.showOfflineMessage();
                    // A failed download also drops the saved selection if it pointed at this item.
                    clearCurrentSelectionOnError(wrapper);
                }
            }
        };

        // Runs on the API's shared HTTP executor, so downloads share that pool with other HTTP
        // tasks.
        task.executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor);
    }

    private void parseJsonSoundscapes() {
        // Fetches on the io scheduler, then switches to the main thread and flattens the fetched
        // list into single items. Each item is wrapped and the results are gathered back into one
        // list, so exactly one success or error callback fires.
        Disposable subscription = soundscapeService.getSoundscapes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(soundscapeMusicDataList -> Observable.fromIterable(soundscapeMusicDataList))
                .map(soundscapeMusicData -> new SoundscapeDataItemWrapper(soundscapeMusicData))
                .toList()
                .subscribeWith(new DisposableSingleObserver<List<SoundscapeDataItemWrapper>>() {
                    @Override
                    public void onSuccess(List<SoundscapeDataItemWrapper> soundscapeDataItemWrappers) {
                        soundscapeMusicModel = soundscapeDataItemWrappers;
                        // Checks happen before showSoundscapes so the first render already shows
                        // the saved choice.
                        markCurrentlySelectedSoundscape(soundscapeMusicModel);
                        view.showSoundscapes(soundscapeMusicModel, isPremium);
                        soundscapeMusicModel = soundscapeMusicModel;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.showOfflineMessage();
                    }
                });
        subscriptionList.add(subscription);
    }

    private void markCurrentlySelectedSoundscape(List<SoundscapeDataItemWrapper> soundscapeMusicModel) {
        final String selectedSoundscapeFilePath = settings.getSoundscapeFilePath();
        if (!TextUtils.isEmpty(selectedSoundscapeFilePath)) {
            // Runs synchronously over the list; if several entries share the saved path, all are
            // checked and selectedSoundscape ends up as the last match.
            Observable.fromIterable(soundscapeMusicModel)
                    .filter(wrapper -> {
                        return selectedSoundscapeFilePath.equals(wrapper.getLocalUrl());
                    })
                    .subscribe(wrapper -> {
                        wrapper.setChecked(true);
                        selectedSoundscape = wrapper;
                    });
        }
    }

    private void onPauseSound() {
        // Reached only from a preview tap on the item equal to currentlyPlayingItem, so the field
        // is non-null here.
        currentlyPlayingItem.setActive(false);
        currentlyPlayingItem = null;
        soundscapeMediaService.stop();
        view.refreshSoundscapes(isPremium);
    }

    private void onPlaySound(SoundscapeDataItemWrapper wrapper) {
        // Deactivates the previous item so at most one item is marked active.
        if (currentlyPlayingItem != null) {
            currentlyPlayingItem.setActive(false);
        }
        currentlyPlayingItem = wrapper;
        currentlyPlayingItem.setActive(true);
        playSoundWithPermissionCheck(wrapper);
        // The view shows the item as active right away, before the permission result arrives and
        // playback actually starts.
        view.refreshSoundscapes(isPremium);
    }

    private void playSoundWithPermissionCheck(final SoundscapeDataItemWrapper wrapper) {

        final IfGrantedThen executeOnSuccess = new IfGrantedThen() {
            @Override
            public void run() {
                soundscapeMediaService
                        .startAndPlayTrack(wrapper.getLocalUrl(),
                                () -> currentlyPlayingItem.setActive(false));
            }
        };

        final IfNotGrantedThen executeOnFailure = new IfNotGrantedThen() {
            @Override
            public void run() {
                // A refused permission is only logged, and the item stays marked active.
                Log.d(TAG, "No permission to access filesystem");
            }
        };


        PermissionsHandler.withContextOf(activity)
                .tryToObtain(Permissions.Preset.EXTERNAL_STORAGE,
                        PermissionRequestBehavior
                                .getDefault(),
                        executeOnSuccess,
                        executeOnFailure);
    }

    private void requestViewRefresh() {
        long now = System.currentTimeMillis();
        // Limits progress redraws to one per 600 ms; for example, updates at 0, 300 and 700 ms
        // after a refresh redraw only at 700.
        if (now - lastScreenUpdate > 600) {
            view.refreshSoundscapes(isPremium);
            lastScreenUpdate = now;
        }
    }
}
