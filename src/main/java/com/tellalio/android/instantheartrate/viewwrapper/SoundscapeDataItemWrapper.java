package com.tellalio.android.instantheartrate.viewwrapper;

import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.api.model.SoundscapeMusicData;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;

/**
 * One row of the soundscape picker: the soundscape plus the row state (playing, chosen, and the
 * download progress in percent, -1 while nothing is downloading).
 */
public class SoundscapeDataItemWrapper {

    public final SoundscapeMusicData item;

    public int progress = -1;

    private boolean active;

    private boolean checked;

    public SoundscapeDataItemWrapper(SoundscapeMusicData item) {
        this.item = item;
    }

    public boolean fileExists() {
        return item.fileExists();
    }

    /**
     * Where the audio is downloaded to and played from.
     */
    public String getLocalUrl() {
        // Built from the same audio name as getRemoteUrl, so a download lands at the path playback
        // reads from.
        return WorkoutPlanCache.getSTAudioPath() + "/" + item.getAudio();
    }

    public String getRemoteUrl() {
        // The relative path, SOUNDSCAPES_URL followed by the audio name, is passed to
        // getContentUrl to get the full address.
        return SecretSettingsPreferences.getInstance(ApplicationContextProvider.getApplicationContext())
                .getContentUrl(SoundscapeMusicData.SOUNDSCAPES_URL + item.getAudio());
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
