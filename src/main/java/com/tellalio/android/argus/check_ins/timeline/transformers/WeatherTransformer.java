/*
 * Turns a weather check-in into timeline items: an optional photo item followed by one weather
 * item that carries the formatted low and high temperatures, an icon name and a background
 * drawable id. The check-in's "icon" string is looked up in a static table that maps it to one of
 * six backgrounds, with a hot variant for sunny days above a threshold, and a second table maps
 * that background to an icon name. Temperatures are formatted with the units given to
 * setUnitsType, which forwards them to the shared formatter.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.TemperatureFormatter;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.WeatherTimelineObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherTransformer implements TimelineObjectsFactory.TransformingFactory {
    /**
     * Stays null until setUnitsType is called, while the formatter starts on UnitsType.DEFAULT, so
     * output produced before that call uses DEFAULT even though getUnitsType returns null.
     */
    private UnitsType mUnitsType;
    private TemperatureFormatter mTemperatureFormatter = new TemperatureFormatter(UnitsType.DEFAULT);
    private static final Integer BACKGROUND_STORM = R.drawable.weather_storm;
    private static final Integer BACKGROUND_RAIN = R.drawable.weather_rain;
    private static final Integer BACKGROUND_SUN = R.drawable.weather_sun;
    private static final Integer BACKGROUND_CLOUD = R.drawable.weather_cloud;
    private static final Integer BACKGROUND_SNOW = R.drawable.weather_snow;
    private static final Integer BACKGROUND_HOT = R.drawable.weather_hot;
    /**
     * Static fields initialise in textual order, so both map fields must stay below the
     * BACKGROUND_* constants; moved above them, the builders would read nulls, and HashMap would
     * accept those as keys and values without complaint.
     */
    private static final Map<String, Integer> BACKGROUNDS_IDS_MAP = createBackgroundIdsMap();
    private static final Map<Integer, String> ICONS_NAMES_FOR_BACKGROUND_IDS_MAP = createIconNamesForBackgroundIdsMap();
    /**
     * The custom factory makes every photo item from this transformer a WeatherPhotoTimelineObject
     * with the "photo:" id prefix and an empty suffix.
     */
    private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator(new PhotoTimelineObjectCreator.PhotoTimelineObjectFactory() {
        @Override
        public PhotoTimelineObject newPhotoTimelineObject(ICheckIn checkIn, String photoUri) {
            return new WeatherPhotoTimelineObject("photo:", "", checkIn, photoUri);
        }
    });

    /**
     * Both the sun and the hot backgrounds map to "sun", so the hot variant changes only the
     * background image and not the icon name.
     */
    private static final Map<Integer, String> createIconNamesForBackgroundIdsMap() {
        HashMap<Integer, String> iconNames = new HashMap<>();
        iconNames.put(BACKGROUND_CLOUD, "cloudy");
        iconNames.put(BACKGROUND_RAIN, "rain");
        iconNames.put(BACKGROUND_SNOW, "snow");
        iconNames.put(BACKGROUND_SUN, "sun");
        iconNames.put(BACKGROUND_HOT, "sun");
        iconNames.put(BACKGROUND_STORM, "storm");
        return iconNames;
    }

    /**
     * Lookups are exact, case-sensitive string matches; an icon that is not listed here falls back
     * to the sun background in createTimelineObjects.
     */
    private static final Map<String, Integer> createBackgroundIdsMap() {
        HashMap<String, Integer> backgrounds = new HashMap<>();
        backgrounds.put("chancetstorms", BACKGROUND_STORM);
        backgrounds.put("chanceflurries", BACKGROUND_SNOW);
        backgrounds.put("chancerain", BACKGROUND_RAIN);
        backgrounds.put("chancesleat", BACKGROUND_SNOW);
        backgrounds.put("chancesnow", BACKGROUND_SNOW);
        backgrounds.put("mostlysunny", BACKGROUND_SUN);
        backgrounds.put("unknown", BACKGROUND_SUN);
        backgrounds.put("tstorms", BACKGROUND_STORM);
        backgrounds.put("chanceflurries", BACKGROUND_SNOW);
        backgrounds.put("chancerain", BACKGROUND_RAIN);
        backgrounds.put("chancesleat", BACKGROUND_SNOW);
        backgrounds.put("clear", BACKGROUND_SUN);
        backgrounds.put("cloudy", BACKGROUND_CLOUD);
        backgrounds.put("flurries", BACKGROUND_SNOW);
        backgrounds.put("hazy", BACKGROUND_CLOUD);
        backgrounds.put("mostlycloudy", BACKGROUND_CLOUD);
        backgrounds.put("partlycloudy", BACKGROUND_CLOUD);
        backgrounds.put("partlysunny", BACKGROUND_SUN);
        backgrounds.put("rain", BACKGROUND_RAIN);
        backgrounds.put("sleat", BACKGROUND_SNOW);
        backgrounds.put("snow", BACKGROUND_SNOW);
        backgrounds.put("sunny", BACKGROUND_SUN);
        // Reached when createTimelineObjects rewrites a "sunny" icon whose high temperature is
        // over the threshold.
        backgrounds.put("sunny30", BACKGROUND_HOT);
        return backgrounds;
    }

    @Override
    public void setUnitsType(UnitsType unitsType) {
        // The formatter keeps its own units, so it must be updated here as well, or temperatures
        // would keep the previous units.
        mUnitsType = unitsType;
        mTemperatureFormatter.setUnitsType(mUnitsType);
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    /**
     * Creates a {@link WeatherTimelineObject} from the check-in's low/high temperature and icon name,
     * preceded by a photo timeline object when the check-in has one.
     *
     * @param checkIn           - the weather check-in
     * @param outTimelineObject - converted timeline items will be added here
     */
    @Override
    public void createTimelineObjects(ICheckIn checkIn, List<TimelineObject> outTimelineObject) {
        // The photo item is added first so that it comes before the weather item in the output
        // list.
        PhotoTimelineObject photoTimelineObject = this.mPhotoTimelineObjectCreator.createPhotoTimelineObjectIfPossible(checkIn);
        if (photoTimelineObject != null) {
            outTimelineObject.add(photoTimelineObject);
        }
        // Either value may be null; the threshold below treats them as Kelvin.
        Double lowDouble = checkIn.getPropertyAsDouble("temperature_low");
        Double highDouble = checkIn.getPropertyAsDouble("temperature_high");
        String icon = checkIn.getPropertyAsString("icon");
        // Example: icon "sunny" with a high of 305.0 becomes "sunny30", which gives the hot
        // background and the name "sun"; a high of 300.0 or exactly 303.15 stays "sunny" and gives
        // the sun background.
        if ("sunny".equals(icon) && highDouble != null && highDouble > 303.15) { //30C = 303.15K
            icon = "sunny30";
        }
        Integer backgroundId;
        // A null icon also falls back, because no null key is ever put into the map, so
        // containsKey(null) is false.
        if (BACKGROUNDS_IDS_MAP.containsKey(icon)) {
            backgroundId = BACKGROUNDS_IDS_MAP.get(icon);
        } else {
            backgroundId = BACKGROUND_SUN;
        }
        String iconName;

        // The icon name is derived from the chosen background rather than from the raw icon, so
        // several raw icons that share a background also share a name.
        if (ICONS_NAMES_FOR_BACKGROUND_IDS_MAP.containsKey(backgroundId)) {
            iconName = ICONS_NAMES_FOR_BACKGROUND_IDS_MAP.get(backgroundId);
        } else {
            iconName = "sun";
        }
        CharSequence minTemperature = null;
        if (lowDouble != null) {
            // Only temperatures that are present are formatted; a missing one reaches the timeline
            // object as null.
            minTemperature = this.mTemperatureFormatter.format(lowDouble, UpperCaseDecorator.INSTANCE);
        }
        CharSequence maxTemperature = null;
        if (highDouble != null) {
            maxTemperature = this.mTemperatureFormatter.format(highDouble, UpperCaseDecorator.INSTANCE);
        }

        // Note the argument order: the high temperature comes before the low one.
        WeatherTimelineObject weatherTimelineObject = new WeatherTimelineObject("weather:", "", checkIn, maxTemperature, minTemperature, iconName, backgroundId);
        outTimelineObject.add(weatherTimelineObject);
    }

    /**
     * Only the type and subtype differ from the base photo item; the photo is reported as type
     * "date" with subtype "Weather".
     */
    private static class WeatherPhotoTimelineObject extends PhotoTimelineObject {
        public WeatherPhotoTimelineObject(String remoteIdPrefix, String remoteIdSuffix, ICheckIn checkIn, String photoUri) {
            super(remoteIdPrefix, remoteIdSuffix, checkIn, photoUri);
        }

        @Override
        public String getType() {
            return "date";
        }

        @Override
        public String getSubtype() {
            return "Weather";
        }
    }
}
