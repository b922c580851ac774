/*
 * Turns a check-in's configured stat list into display elements of value text, label and icon.
 * trim first drops redundant entries, and getFormatter then picks a formatter by unit, or by
 * property name if none matches. With a formatter, values come from the check-in property or the
 * nested "sleepreport" map. Without one, sleep check-ins show times of day and others show the raw
 * property string. Elements whose value cannot be found yield null and are dropped, so the output
 * can be shorter than the input.
 */
package com.tellalio.android.argus;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatDisplayElement;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatElement;
import com.tellalio.android.argus.check_ins.timeline.formatters.FormatterFactory;
import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.UnitDependantNumberFormatter;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class StatsFragmentConverter {

    private static final String LOG_TAG = StatsFragmentConverter.class.getSimpleName();

    /**
     * Null input gives an empty list, and the input order is kept.
     */
    @NonNull
    public List<StatDisplayElement> convertToDisplayElements(UnitsType unitsType, @Nullable List<StatElement> elements, ICheckIn checkIn)
    {
        List<StatDisplayElement> statDisplayElements = new ArrayList<>();

        if (elements != null)
        {
            // Trimming runs first, so skipped elements never reach formatter lookup or the
            // missing-formatter warning.
            elements = trim(elements, checkIn);

            for (StatElement statElement : elements)
            {
                NumberFormatter formatter = getFormatter(statElement);

                StatDisplayElement statDisplayElement = null;

                if (formatter == null)
                {
                    statDisplayElement = createDisplayElement(statElement, checkIn);
                }
                else
                {
                    statDisplayElement = createDisplayElementFromFormatter(unitsType, formatter, statElement, checkIn);
                }

                if (statDisplayElement != null)
                {
                    statDisplayElements.add(statDisplayElement);
                }
            }
        }

        return statDisplayElements;
    }

    @NonNull
    private List<StatElement> trim(@NonNull List<StatElement> elements, ICheckIn checkIn) {
        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance()
                .getActivityForType(checkIn.getType(), checkIn.getSubtype());

        List<StatElement> trimmedStatElements = new ArrayList<>();
        // Checked once for the check-in rather than per element.
        boolean checkInContainsActiveDuration = checkIn.containsProperty("activeDuration");

        for (StatElement statElement : elements)
        {
            // With no activity definition found, speed is dropped and pace kept, the same as when
            // pace units are available.
            if ((statElement.getUnit().equals("speed") && (activityDefinition == null || activityDefinition.isPaceUnitsAvailable())) ||
                (statElement.getUnit().equals("pace") && activityDefinition != null && !activityDefinition.isPaceUnitsAvailable()) ||
                (checkInContainsActiveDuration && statElement.getPropertyName().equals("duration")))
            {
                // skipping speed if pace available, pace if only speed available, and duration if active duration present
                continue;
            }

            trimmedStatElements.add(statElement);
        }
        return trimmedStatElements;
    }

    /**
     * Reached only when no formatter matched, hence the warning on each call. For sleep-report
     * check-ins the nested map is preferred over a top-level property. If that map lacks the key,
     * the value is null, and getSleepTimeStats falls back to the start time. A sleep-report
     * check-in with neither source falls through and returns null, since the fallback tests the
     * same property.
     */
    @Nullable
    private StatDisplayElement createDisplayElement(StatElement statElement, ICheckIn checkIn)
    {
        Log.w(LOG_TAG, "Missing formatter: |" + statElement.getUnit() + "| |" + statElement.getPropertyName() + "|");
        StatDisplayElement result = null;

        if (checkIn.getType().equals("sleepreport"))
        {
            if (checkIn.containsProperty("sleepreport"))
            {
                Map<String, Object> sleepReport = checkIn.getPropertyAsMap("sleepreport");

                Object o = sleepReport.get(statElement.getPropertyName());

                return getSleepTimeStats(o, checkIn, statElement);
            }
            else if (checkIn.containsProperty(statElement.getPropertyName()))
            {
                Object o = checkIn.getProperty(statElement.getPropertyName());

                return getSleepTimeStats(o, checkIn, statElement);
            }
        }

        // Fallback: shows the raw property string, value first and label second like the
        // formatter paths.
        if (checkIn.containsProperty(statElement.getPropertyName()))
        {
            result = new StatDisplayElement(checkIn.getPropertyAsString(statElement.getPropertyName()),
                                            statElement.getDisplayText(),
                                            statElement.getIcon());
        }

        return result;
    }


    /**
     * A top-level property wins over the sleepreport map. Only the top-level path applies
     * unitsType. A nested value is parsed from its string form, so a non-numeric value throws
     * NumberFormatException out of convertToDisplayElements.
     */
    @Nullable
    private StatDisplayElement createDisplayElementFromFormatter(UnitsType unitsType, NumberFormatter formatter,
                                                                 StatElement statElement, ICheckIn checkIn) {
        StatDisplayElement result = null;

        if (checkIn.containsProperty(statElement.getPropertyName()))
        {
            result = createStatDisplayElement(unitsType, formatter, checkIn, statElement);
        }
        else if (checkIn.containsProperty("sleepreport"))
        {
            Map<String, Object> sleepReport = checkIn.getPropertyAsMap("sleepreport");

            if (sleepReport.containsKey(statElement.getPropertyName()))
            {
                Double d = Double.valueOf(sleepReport.get(statElement.getPropertyName()).toString());
                String top = String.valueOf(formatter.format(d));
                String bot = TextUtils.capitalise(statElement.getDisplayText().toLowerCase());

                result = new StatDisplayElement(top, bot, statElement.getIcon());
            }
        }

        return result;
    }

    /**
     * Returns null when neither the unit nor the property name is registered with
     * FormatterFactory.
     */
    @Nullable
    private NumberFormatter getFormatter(StatElement statElement)
    {
        NumberFormatter formatter = FormatterFactory.getInstance().get(statElement.getUnit());

        if (formatter == null)
        {
            formatter = FormatterFactory.getInstance().get(statElement.getPropertyName());
        }
        return formatter;
    }

    /**
     * Long and Date values are formatted as a time of day, since DateFormat accepts Number or
     * Date. Any other value, including null, shows the check-in start instead. With no start, the
     * text stays empty.
     */
    private StatDisplayElement getSleepTimeStats(Object o, ICheckIn checkIn, StatElement statElement)
    {
        Context context = ApplicationContextProvider.getApplicationContext();
        SimpleDateFormat dateFormat = DateUtils.getSimpleLocaleHourWithTimeZoneFormat(context);

        // Times are shown in the check-in's own time zone rather than the device default.
        TimeZone pTimeZone = checkIn.countDateTimeZone().toTimeZone();

        dateFormat.setTimeZone(pTimeZone);

        String text = "", bot = "";

        Long s = checkIn.getStart();

        if (!(o instanceof Long || o instanceof Date) && (s != null))
        {
            Date d = new Date(s);

            text = dateFormat.format(d);
        }

        if (o instanceof Long || o instanceof Date)
        {
            text = dateFormat.format(o);
        }

        bot = TextUtils.capitalise(statElement.getDisplayText().toLowerCase());

        StatDisplayElement statDisplayElement = new StatDisplayElement(text, bot, statElement.getIcon());

        return statDisplayElement;
    }


    /**
     * Reads the value as a Double from the top-level property; callers reach this only after
     * containsProperty succeeded.
     */
    private StatDisplayElement createStatDisplayElement(UnitsType unitsType,
                                                        NumberFormatter formatter,
                                                        ICheckIn checkIn,
                                                        StatElement statElement)
    {
        NumberFormatter nf = formatter;

        // A unit-dependent formatter gets the requested units type before formatting, so its
        // output follows the caller's UnitsType.
        if (formatter instanceof UnitDependantNumberFormatter)
        {
            UnitDependantNumberFormatter unitDependantFormatter = (UnitDependantNumberFormatter) formatter;
            unitDependantFormatter.setUnitsType(unitsType);
            nf = unitDependantFormatter;
        }

        Double d = checkIn.getPropertyAsDouble(statElement.getPropertyName());

        String top = String.valueOf(nf.format(d));
        String bot = TextUtils.capitalise(statElement.getDisplayText().toLowerCase());

        StatDisplayElement statDisplayElement = new StatDisplayElement(top, bot, statElement.getIcon());

        return statDisplayElement;
    }
}
