/*
 * Describes one soundscape track by title, caption, icon file name and audio file name. Jackson
 * fills it through the four-argument creator constructor and ignores unknown keys. The Parcel
 * constructor and writeToParcel copy the same four strings in a fixed order. getImage turns the
 * icon name into a full address under the fixed base URL, and fileExists checks whether the audio
 * file is already in the local audio directory.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SoundscapeMusicData extends AbstractAPIObject {

    /**
     * getImage appends the icon name directly, so the trailing slash here is the only separator
     * between base and file name.
     */
    public final static String SOUNDSCAPES_URL = "http://cdn.vendor.example/cdn/sleeptime-soundscapes/";
    //==============================================================================================
    // Fields
    //==============================================================================================
    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("caption")
    private String mCaption;
    @JsonProperty("icon")
    private String mIcon;
    @JsonProperty("audio")
    private String mAudio;

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    /**
     * Setters let app code replace values after parsing; nothing is validated.
     */
    public void setTitle(String title) {
        mTitle = title;
    }


    @JsonProperty("caption")
    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }


    @JsonProperty("icon")
    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }


    @JsonProperty("audio")
    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        mAudio = audio;
    }

    @JsonCreator
    public SoundscapeMusicData(@JsonProperty("title") String title,
                                     @JsonProperty("caption") String caption,
                                     @JsonProperty("icon") String icon,
                                     @JsonProperty("audio") String audio) {
        mTitle = title;
        mCaption = caption;
        mIcon = icon;
        mAudio = audio;
    }

    //region Parcelable implementation

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order title, caption, icon, audio is the Parcel format; the Parcel constructor reads
        // back in the same order.
        ParcelHelper.writeNullable(dest, mTitle);
        ParcelHelper.writeNullable(dest, mCaption);
        ParcelHelper.writeNullable(dest, mIcon);
        ParcelHelper.writeNullable(dest, mAudio);
    }

    protected SoundscapeMusicData(@NonNull Parcel in) {
        mTitle = ParcelHelper.readNullableString(in);
        mCaption = ParcelHelper.readNullableString(in);
        mIcon = ParcelHelper.readNullableString(in);
        mAudio = ParcelHelper.readNullableString(in);
    }

    public static final Parcelable.Creator<SoundscapeMusicData> CREATOR = new Parcelable.Creator<SoundscapeMusicData>() {
        @Override
        public @NonNull SoundscapeMusicData createFromParcel(@NonNull Parcel in) {
            return new SoundscapeMusicData(in);
        }

        @Override
        public @NonNull SoundscapeMusicData[] newArray(int size) {
            return new SoundscapeMusicData[size];
        }
    };
    //endregion

    public String getImage() {
        // Builds base URL plus icon, so icon rain.png gives the base address followed by rain.png.
        // It then passes that address to the settings preferences' getContentUrl and returns the
        // result.
        return SecretSettingsPreferences.getInstance(ApplicationContextProvider.getApplicationContext()).getContentUrl(SOUNDSCAPES_URL + getIcon());
    }

    public boolean fileExists(){
        // Audio file names are resolved against the directory from
        // WorkoutPlanCache.getSTAudioPath(), not against any URL.
        String rootDir = WorkoutPlanCache.getSTAudioPath();
        // getAudio must be non-null here, since the File constructor throws NullPointerException
        // for a null child name.
        File file = new File(rootDir,getAudio());
        // Returns true only when the file is present on disk; no size or content check is done.
        return file.exists();
    }


}
