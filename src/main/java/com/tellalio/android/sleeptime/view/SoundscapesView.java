/*
 * Display contract for a soundscape screen: callers push the item list with premium status,
 * alarm-driven refreshes, volume, the start-with-alarm flag, duration and an offline notice.
 */
package com.tellalio.android.sleeptime.view;

import com.tellalio.android.instantheartrate.viewwrapper.SoundscapeDataItemWrapper;

import java.util.List;

public interface SoundscapesView {
    void showSoundscapes(List<SoundscapeDataItemWrapper> soundscapes, boolean isPremiumUser);

    void refreshSoundscapes(boolean isAlarmSet);

    void setVolume(float volume);

    void setStartWhenAlarmSet(boolean isSet);

    void showOfflineMessage();

    void setDuration(int duration);
}
