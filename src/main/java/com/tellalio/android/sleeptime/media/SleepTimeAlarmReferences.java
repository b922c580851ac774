/*
 * Holds the sleep-time alarm sound catalogue as three immutable collections built once at class
 * load: title to raw resource id, resource id back to title, and the titles in a fixed order.
 * HashMap keeps no order, so callers index by position through TITLES_LIST. All three hold the
 * same 19 titles, so adding or renaming a sound means editing each factory, and a mismatch makes
 * lookups return null.
 */
package com.tellalio.android.sleeptime.media;

import com.tellalio.android.argus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class contains references to resources for sleep-time
 */
public class SleepTimeAlarmReferences {
    /**
     * Looking up a title such as Sonar yields R.raw.sonar, and an unknown title gives null.
     */
    public static final Map<String,Integer> RESOURCES_MAP = createSleepTimeAlarmResources();
    /**
     * The reverse of RESOURCES_MAP, so TITLES_MAP.get(R.raw.sonar) is Sonar.
     */
    public static final Map<Integer,String> TITLES_MAP = createSleepTimeAlarmTitles();
    /**
     * AudioBrowser stores positions in this list as currentlyPlaying, so reordering it changes
     * what a stored index means.
     */
    public static final List<String> TITLES_LIST = createSleepTimeAlarmsList();



    private static Map<String, Integer> createSleepTimeAlarmResources() {
        final Map<String, Integer> map = new HashMap<>(19);
        map.put("Morning Dew", R.raw.morning_dew);
        map.put("Alarm", R.raw.alarm);
        map.put("Birdy", R.raw.birdy);
        map.put("Chiming Door Bell",R.raw.chiming_door_bell);
        map.put("Crazy Dream",R.raw.crazy_dream);
        map.put("Crickets Calling",R.raw.crickets_calling);
        map.put("Departure",R.raw.departure);
        map.put("Digital Alarm Clock",R.raw.digital_alarm_clock);
        map.put("Dream Theme",R.raw.dream_theme);
        map.put("Electric 2",R.raw.electric_2);
        map.put("Electric",R.raw.electric);
        map.put("Free Flight",R.raw.free_flight);
        map.put("Harp",R.raw.harp);
        map.put("Krypton",R.raw.krypton);
        map.put("Morning Birds",R.raw.morning_birds);
        map.put("Positive",R.raw.positive);
        map.put("Sceptrum",R.raw.sceptrum);
      map.put("Sonar",R.raw.sonar);
        map.put("Water",R.raw.water);

        // Because of the wrapper, put calls on the public map throw UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }

    private static Map<Integer, String> createSleepTimeAlarmTitles() {
        final Map<Integer, String> map = new HashMap<>(19);
        map.put(R.raw.morning_dew,"Morning Dew");
        map.put(R.raw.alarm,"Alarm");
        map.put(R.raw.birdy,"Birdy");
        map.put(R.raw.chiming_door_bell,"Chiming Door Bell");
        map.put(R.raw.crazy_dream,"Crazy Dream");
        map.put(R.raw.crickets_calling,"Crickets Calling");
        map.put(R.raw.departure,"Departure");
        map.put(R.raw.digital_alarm_clock,"Digital Alarm Clock");
        map.put(R.raw.dream_theme,"Dream Theme");
        map.put(R.raw.electric_2,"Electric 2");
        map.put(R.raw.electric,"Electric");
        map.put(R.raw.free_flight,"Free Flight");
        map.put(R.raw.harp,"Harp");
        map.put(R.raw.krypton,"Krypton");
        map.put(R.raw.morning_birds,"Morning Birds");
        map.put(R.raw.positive,"Positive");
        map.put(R.raw.sceptrum,"Sceptrum");
        map.put(R.raw.sonar,"Sonar");
        map.put(R.raw.water,"Water");

        return Collections.unmodifiableMap(map);
    }


    private static List<String> createSleepTimeAlarmsList() {
        final List<String> list = new ArrayList<>(19);
        list.add("Morning Dew");
        list.add("Alarm");
        list.add("Birdy");
        list.add("Chiming Door Bell");
        list.add("Crazy Dream");
        list.add("Crickets Calling");
        list.add("Departure");
        list.add("Digital Alarm Clock");
        list.add("Dream Theme");
        list.add("Electric 2");
        list.add("Electric");
        list.add("Free Flight");
        list.add("Harp");
        list.add("Krypton");
        list.add("Morning Birds");
        list.add("Positive");
        list.add("Sceptrum");
        list.add("Sonar");
        list.add("Water");

        // The insertion order is the order callers see: index 0 is Morning Dew and 18 is Water.
        return Collections.unmodifiableList(list);
    }
}
