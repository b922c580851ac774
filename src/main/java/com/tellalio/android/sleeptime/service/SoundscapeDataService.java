/*
 * Supplies the soundscape list as a single RxJava emission, preferring a JSON string cached in
 * SoundscapesSettings and falling back to downloading it. getSoundscapes concatenates the cache
 * and network sources, keeps the first non-empty string, parses it into a SoundscapeMusicModel and
 * emits that model's data list. The network source writes the downloaded body back to the cache,
 * so later calls can be served from it.
 */
package com.tellalio.android.sleeptime.service;

import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.api.model.SoundscapeMusicData;
import com.tellalio.android.argus.api.model.SoundscapeMusicModel;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.sleeptime.settings.SoundscapesSettings;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.reactivex.Observable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

public class SoundscapeDataService {

    /**
     * Default address; SecretSettingsPreferences.getContentUrl returns the URL that is actually
     * opened.
     */
    public static final String SOUNDSCAPES_ALL_URL = "https://cdn.app.example/cdn/sleeptime-soundscapes/soundscapes5.json";

    private final SoundscapesSettings settings;

    public Observable<List<SoundscapeMusicData>> getSoundscapes() {
        // concat subscribes to the network source only after the cache source completes, and
        // take(1) completes as soon as the first non-empty string arrives, so a non-empty cache
        // means no download.
        return Observable
                .concat(getCachedSoundscapes(), getNetworkSoundscapes())
                .filter(s -> !TextUtils.isEmpty(s))
                .take(1)
                .map(SoundscapeDataService.this::readObjectFromJson)
                .filter(o -> o != null)
                .map(SoundscapeMusicModel::getData);
    }

    /**
     * A parse failure is rethrown unchecked, so inside getSoundscapes it reaches subscribers as an
     * error.
     */
    final SoundscapeMusicModel readObjectFromJson(String body) {
        SoundscapeMusicModel soundscapeMusicModel = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            soundscapeMusicModel = mapper.readValue(body, SoundscapeMusicModel.class);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return soundscapeMusicModel;
    }

    private Observable<String> getCachedSoundscapes() {
        return Observable.fromCallable(() -> settings.getCachedSoundscapes());
    }

    private void saveSoundscapesToCache(String body) {
        settings.saveCachedSoundscapes(body);
    }

    private Observable<String> getNetworkSoundscapes() {
        return Observable.fromCallable(() -> {
            StringBuffer networkResponse = new StringBuffer("");
            // Lines are joined without separators, which leaves JSON content intact; the body
            // fetched here replaces the cache only once it parses.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(SecretSettingsPreferences.getInstance(ApplicationContextProvider.getApplicationContext())
                    .getContentUrl(SOUNDSCAPES_ALL_URL)).openStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                networkResponse.append(line);
            }
            reader.close();

            String body = networkResponse.toString();
            if (!TextUtils.isEmpty(body)) {
                // The parsed result is discarded; the call is made only for its exception. An
                // empty body skips the check and is still written to the cache.
                readObjectFromJson(body);
            }
            saveSoundscapesToCache(body);
            return body;
        });
    }

    public static SoundscapeDataService newInstance() {
        return new SoundscapeDataService();
    }

    public SoundscapeDataService() {
        this.settings = new SoundscapesSettings();
    }
}
