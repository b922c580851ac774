/*
 * Callbacks that a soundscapes screen forwards to its presenter: item selection and preview, the
 * premium choice, volume, duration and start-when-alarm-set changes, plus lifecycle events.
 */
package com.tellalio.android.sleeptime.presenter;

import com.tellalio.android.instantheartrate.viewwrapper.SoundscapeDataItemWrapper;

public interface SoundscapesPresenter {

    void onItemSelected(SoundscapeDataItemWrapper dataItem);

    void onPremiumSelected();

    void onItemPreviewRequested(SoundscapeDataItemWrapper dataItem);

    void onVolumeChanged(int volume);

    void onDurationChanged(int duration);

    void onStartWhenAlarmSetChanged(boolean turnedOn);

    void onResume();

    void onPause();

    void onDestroy();

}
