/*
 * Holds one check-in record as two string-keyed maps: keys listed in MAIN_PROPERTIES_TYPES_MAP
 * live in the primary map and every other key in the secondary map, with destinationMapForKey
 * choosing the map for each generic get, set, remove or contains. Typed getters read the primary
 * map through Number, so a value stored as Integer, Long, Float or Double by a setter, by JSON or
 * by an unpacked parcel still yields the requested type. Jackson builds instances through the
 * annotated constructor, sends unmatched fields to the secondary map through the any-setter and
 * writes that map back out as top-level fields through the any-getter. The nested deserializers
 * accept loosely typed numbers and time zone offsets, while getWith and getPlace turn plain maps
 * into objects on first read. Parcel transfer packs each map as Smile bytes, primary then
 * secondary, and the day count and DateTimeZone derived from timestamp and offset are cached until
 * setTimestamp or setTimeZone clears them.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.converters.ValueConverter;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import junit.framework.Assert;

import org.joda.time.DateTimeZone;

/**
 * Jackson ignores these names in both directions, so the two value maps never appear as JSON
 * fields and an incoming field with one of these names is dropped instead of reaching
 * setSupplementaryValue. NON_NULL leaves out every getter that returns null, which is how
 * jsonIsDeleted hides a false deletion flag.
 */
@JsonIgnoreProperties({
        "primaryValues",
        "secondaryValues",
        "mPrimaryValues",
        "mSecondaryValues"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CheckIn implements MutableCheckIn, Parcelable {

    private static final String LOG_TAG = "CheckIn";

    // Shared target type for reading each parcelled Smile blob back as a mutable HashMap; nested
    // objects and arrays come back as plain maps and lists, which is why getWith and getPlace must
    // convert them before returning typed values.
    private static final TypeReference<HashMap<String, Object>> MAP_TYPE_REFERENCE = new TypeReference<HashMap<String, Object>>() {
    };

    // Parcelable factory the platform calls to rebuild instances; it hands the parcel to the
    // protected constructor, which must read the two blobs in the same order writeToParcel wrote
    // them.
    public static final Creator<CheckIn> CREATOR = new Creator<CheckIn>() {
        @NonNull
        @Override
        public CheckIn createFromParcel(@NonNull Parcel source) {
            return new CheckIn(source);
        }

        @NonNull
        @Override
        public CheckIn[] newArray(int size) {
            return new CheckIn[size];
        }
    };

    /**
     * Contains Map of all known primary CheckIn property names and their value classes.
     */
    public static final Map<String, Class<?>> MAIN_PROPERTIES_TYPES_MAP;

    static {
        // Key-to-class table consulted by destinationMapForKey for routing and by the Object and
        // List setProperty overloads for conversion and type checks. Keys absent here, such as
        // place, with and photos, are routed to the secondary map.
        final Map<String, Class<?>> propertiesMap = new HashMap<>();

        propertiesMap.put("id", String.class);
        propertiesMap.put("remoteid", String.class);
        propertiesMap.put("groupRemoteId", String.class);
        propertiesMap.put("type", String.class);
        propertiesMap.put("subtype", String.class);
        propertiesMap.put("client_id", String.class);
        propertiesMap.put("user_id", String.class);
        propertiesMap.put("version", Integer.class);
        propertiesMap.put("timezone", Float.class);
        propertiesMap.put("timestamp", Long.class);
        propertiesMap.put("value", Double.class);
        propertiesMap.put("created", Long.class);
        propertiesMap.put("modified", Long.class);
        propertiesMap.put("start", Long.class);
        propertiesMap.put("end", Long.class);
        propertiesMap.put("live", Boolean.class);
        propertiesMap.put("steps", Integer.class);
        propertiesMap.put("met", Float.class);
        propertiesMap.put("duration", Double.class);
        propertiesMap.put("speed", Float.class);
        propertiesMap.put("distance", Float.class);
        propertiesMap.put("weight", Float.class);
        propertiesMap.put("calories", Float.class);
        propertiesMap.put("activeDuration", Double.class);
        propertiesMap.put("activeCalories", Float.class);
        propertiesMap.put("basalCalories", Float.class);
        propertiesMap.put("walkCalories", Float.class);
        propertiesMap.put("note", String.class);
        propertiesMap.put("deleted", Boolean.class);
        // The only List-typed key; the generic setProperty(String, Object) skips conversion for it
        // and setProperty(String, List) accepts it.
        propertiesMap.put("tags", List.class);
        propertiesMap.put("privacy", Integer.class);

        // Wrapped read-only so routing cannot change at run time; any put on this map throws
        // UnsupportedOperationException.
        MAIN_PROPERTIES_TYPES_MAP = Collections.unmodifiableMap(propertiesMap);
    }

    // Values for keys in MAIN_PROPERTIES_TYPES_MAP. Both maps are final and only their contents
    // change, so the views returned by getPrimaryValues and getSecondaryValues stay bound to the
    // live data.
    @JsonIgnore
    private final HashMap<String, Object> mPrimaryValues = new HashMap<>(32);
    // Values for every other key, including place, with, photos and unmatched JSON fields; Jackson
    // writes them back out as top-level fields through supplementaryValues.
    @JsonIgnore
    private final HashMap<String, Object> mSecondaryValues = new HashMap<>(32);

    // Cache for countDateTimeZone; null means not yet derived, and setTimeZone sets it back to
    // null.
    @JsonIgnore
    private DateTimeZone mCountedDateTimeZone;
    // Cache for countTimestampInDays; -1 marks it as not yet counted, and setTimestamp resets it
    // to -1.
    @JsonIgnore
    private long mCountedTimestampInDays = -1;

    // Reads the two nullable byte arrays in the order writeToParcel wrote them, primary first.
    // Each blob is decoded in its own try block, so a blob that fails to decode is logged and
    // leaves only its own map empty instead of aborting the whole rebuild.
    protected CheckIn(@NonNull Parcel source) {
        ObjectMapper smileObjectMapper = ObjectMapperProvider.getSharedSmileInstance();
        byte primaryValues[] = ParcelHelper.readNullableByteArray(source);
        byte secondaryValues[] = ParcelHelper.readNullableByteArray(source);

        HashMap<String, Object> primary = null;
        HashMap<String, Object> secondary = null;
        try {
            primary = smileObjectMapper.readValue(primaryValues, MAP_TYPE_REFERENCE);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Could not deserialize primary values!", e);
        }
        try {
            secondary = smileObjectMapper.readValue(secondaryValues, MAP_TYPE_REFERENCE);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Could not deserialize secondary values!", e);
        }

        // Copying into the final field maps keeps the field instances unchanged; the decoded maps
        // are only temporary.
        if (primary != null) {
            mPrimaryValues.putAll(primary);
        }
        if (secondary != null) {
            mSecondaryValues.putAll(secondary);
        }
    }

    // Builds a fresh local check-in: a new remote id, the given type and optional subtype, the
    // fixed client id, version 1, not deleted, and the current time with its offset. A null type
    // throws NullPointerException even though the parameter is annotated non-null.
    public CheckIn(@NonNull final String type, @Nullable final String subtype) {
        mPrimaryValues.put("remoteid", APIObjectUtils.generateNewRemoteId());
        if (type == null) {
            throw new NullPointerException("CheckIn must have a type!");
        }
        mPrimaryValues.put("type", type);
        if (subtype != null) {
            mPrimaryValues.put("subtype", subtype);
        }
        // Every check-in built by this constructor, and the ones that delegate to it, gets this
        // fixed client id; the JSON creator keeps whatever client id arrives instead.
        mPrimaryValues.put("client_id", "com.tellalio.android.argus");
        mPrimaryValues.put("version", 1);
        mPrimaryValues.put("deleted", false);

        // The fresh calendar holds the current instant, so timestamp is now in milliseconds;
        // DateUtils turns the offset at that instant into hours, stored as a Float.
        final Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
        long timestamp = calendar.getTimeInMillis();
        final float offsetAsHours = DateUtils.getTimezoneOffset(timestamp);
        mPrimaryValues.put("timestamp", timestamp);
        mPrimaryValues.put("timezone", offsetAsHours);
    }

    // Jackson entry point for JSON. Nullable object parameters are stored only when present, so an
    // absent field leaves its key out of the primary map and its getter returns null; the
    // primitive version, timestamp, value and privacy are stored unconditionally. place and with
    // go to the secondary map because the table does not list them, and fields with neither a
    // parameter here nor a setter reach setSupplementaryValue.
    @JsonCreator
    public CheckIn(
            @JsonProperty("id") String id,
            @JsonProperty("remoteid") String remoteId,
            @JsonProperty("type") String type,
            @JsonProperty("subtype") String subtype,
            @JsonProperty("client_id") String clientId,
            @JsonProperty("user_id") String userId,
            @JsonProperty("version") int version,
            @JsonProperty("timezone") @JsonDeserialize(using = TimeZoneOffsetDeserializer.class) Double timezoneOffset,
            @JsonProperty("timestamp") long timestamp,
            @JsonProperty("value") @JsonDeserialize(using = DoubleDeserializer.class) double value,
            @JsonProperty("start") Long start,
            @JsonProperty("end") Long end,
            @JsonProperty("created") Long created,
            @JsonProperty("modified") Long modified,
            @JsonProperty("live") Boolean live,
            @JsonProperty("steps") Integer steps,
            @JsonProperty("met") Float met,
            @JsonProperty("duration") Double duration,
            @JsonProperty("distance") Float distance,
            @JsonProperty("weight") Float weight,
            @JsonProperty("calories") Float calories,
            @JsonProperty("activeDuration") Double activeDuration,
            @JsonProperty("activeCalories") Float activeCalories,
            @JsonProperty("basalCalories") Float basalCalories,
            @JsonProperty("walkCalories") Float walkCalories,
            @JsonProperty("note") String note,
            @JsonProperty("tags") @JsonDeserialize(as = ArrayList.class, contentAs = String.class) List<String> tags,
            @JsonProperty("with") @JsonDeserialize(as = ArrayList.class, contentAs = UserPointer.class) List<UserPointer> with,
            @JsonProperty("place") Place place,
            @JsonProperty("privacy") int privacy,
            @JsonProperty("groupRemoteId") String groupRemoteId
    ) {
        if (id != null) {
            mPrimaryValues.put("id", id);
        }
        if (remoteId != null) {
            mPrimaryValues.put("remoteid", remoteId);
        }
        if (type != null) {
            mPrimaryValues.put("type", type);
        }
        if (subtype != null) {
            mPrimaryValues.put("subtype", subtype);
        }
        if (clientId != null) {
            mPrimaryValues.put("client_id", clientId);
        }
        if (userId != null) {
            mPrimaryValues.put("user_id", userId);
        }
        mPrimaryValues.put("version", version);

        mPrimaryValues.put("timestamp", timestamp);
        // Without an offset in the JSON, it is derived from the device's default time zone at the
        // check-in's own timestamp, so daylight saving at that instant counts. Example: a zone at
        // +2 hours gives 7,200,000 ms, and 7,200,000 / 3,600,000 = 2.0; a zone at +5:30 gives 5.5.
        if (timezoneOffset == null) {
            final Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            TimeZone timeZone = calendar.getTimeZone();
            final long offset = timeZone.getOffset(timestamp);
            timezoneOffset = offset / (60.0 * 60 * 1000);
        }
        // Stored as a Double here but as a Float by the other constructor and by setTimeZone;
        // getTimeZone reads through Number, so either form yields the same float.
        mPrimaryValues.put("timezone", timezoneOffset);

        mPrimaryValues.put("value", value);
        if (created != null) {
            mPrimaryValues.put("created", created);
        }
        if (modified != null) {
            mPrimaryValues.put("modified", modified);
        }
        if (start != null) {
            mPrimaryValues.put("start", start);
        }
        if (end != null) {
            mPrimaryValues.put("end", end);
        }
        if (live != null) {
            mPrimaryValues.put("live", live);
        }
        if (steps != null) {
            mPrimaryValues.put("steps", steps);
        }
        if (weight != null) {
            mPrimaryValues.put("weight", weight);
        }
        if (met != null) {
            mPrimaryValues.put("met", met);
        }
        if (note != null) {
            mPrimaryValues.put("note", note);
        }
        if (calories != null) {
            mPrimaryValues.put("calories", calories);
        }
        // Wrapped read-only so callers of getTags cannot change the stored list in place.
        if (tags != null) {
            mPrimaryValues.put("tags", Collections.unmodifiableList(tags));
        }
        if (distance != null) {
            mPrimaryValues.put("distance", distance);
        }
        if (duration != null) {
            mPrimaryValues.put("duration", duration);
        }
        if (activeDuration != null) {
            mPrimaryValues.put("activeDuration", activeDuration);
        }
        if (activeCalories != null) {
            mPrimaryValues.put("activeCalories", activeCalories);
        }
        if (basalCalories != null) {
            mPrimaryValues.put("basalCalories", basalCalories);
        }
        if (walkCalories != null) {
            mPrimaryValues.put("walkCalories", walkCalories);
        }

        // Always false at construction; a deleted field in the JSON is applied afterwards through
        // setDeleted, which overwrites this default.
        mPrimaryValues.put("deleted", false);

        if ( groupRemoteId != null ) {
            mPrimaryValues.put("groupRemoteId",groupRemoteId);
        }

        if (place != null) {
            mSecondaryValues.put("place", place);
        }
        if (with != null) {
            mSecondaryValues.put("with", with);
        }
        mPrimaryValues.put("privacy", privacy);
    }

    // Copies the entries of both maps as given, without rerouting; callers must split keys the way
    // destinationMapForKey does, because every getter looks only in the routed map. The copy is
    // shallow, so nested lists and maps stay shared with the source.
    public CheckIn(@NonNull final Map<String, Object> primaryValues, @NonNull final Map<String, Object> secondaryValues) {
        mPrimaryValues.putAll(primaryValues);
        mSecondaryValues.putAll(secondaryValues);
    }

    /**
     * Fills the remote id with new remote id only in case when the CheckIn has no
     * remote id or when it's empty string. Otherwise nothing is done.
     *
     * @param checkIn      the check in which remote id property should be filled with valid remote id.
     */
    public static final void generateAndFillRemoteIdPropertyIfNeeded(@NonNull final CheckIn checkIn) {
        // Reads through the String converter and writes through the routed String setter, which
        // puts remoteid into the primary map; a present non-empty id is left untouched.
        String remoteId = checkIn.getPropertyAsString("remoteid");
        if (remoteId == null || remoteId.isEmpty()) {
            remoteId = APIObjectUtils.generateNewRemoteId();
            checkIn.setProperty("remoteid", remoteId);
        }
    }

    // Takes type and subtype from the definition; everything else is filled as in the two-string
    // constructor.
    public CheckIn(@NonNull final ActivityDefinition activityDefinition) {
        this(activityDefinition.getType(), activityDefinition.getSubtype());
    }

    public CheckIn(@NonNull final String type) {
        this(type, null);
    }

    @JsonIgnore
    @Override
    public long countTimestampInDays() {
        // Counted once from the timestamp and the cached DateTimeZone, then reused until
        // setTimestamp resets the sentinel to -1.
        if (mCountedTimestampInDays == -1) {
            final long timestamp = getTimeStamp();
            final DateTimeZone dateTimeZone = countDateTimeZone();
            mCountedTimestampInDays = DateUtils.countTimestampInDaysFromTimestampInMilliseconds(timestamp, dateTimeZone);
        }
        return mCountedTimestampInDays;
    }

    @JsonIgnore
    @Override
    public DateTimeZone countDateTimeZone() {
        // Derived from the offset in hours that getTimeZone returns, which may itself fill in a
        // missing offset on this first call.
        if (mCountedDateTimeZone == null) {
            mCountedDateTimeZone = DateUtils.countDateTimeZoneFromOffset(getTimeZone());
        }
        return mCountedDateTimeZone;
    }

    @JsonProperty("id")
    @Override
    public String getId() {
        return (String) mPrimaryValues.get("id");
    }

    @Override
    public void setId(final String id) {
        mPrimaryValues.put("id", id);
    }

    @JsonProperty("remoteid")
    @Override
    public String getRemoteId() {
        return (String) mPrimaryValues.get("remoteid");
    }

    @JsonProperty("type")
    @Override
    public String getType() {
        return (String) mPrimaryValues.get("type");
    }

    @JsonProperty("subtype")
    @Override
    public String getSubtype() {
        return (String) mPrimaryValues.get("subtype");
    }

    @JsonProperty("privacy")
    @Override
    public Integer getPrivacy() {
        // Unlike getVersion, this casts directly, so it returns null when privacy is absent rather
        // than 0.
        return (Integer) mPrimaryValues.get("privacy");
    }

    @JsonProperty("groupRemoteId")
    @Override
    public String getGroupRemoteId ( ) {
        return (String) mPrimaryValues.get("groupRemoteId");
    }

    @JsonProperty("groupRemoteId")
    @Override
    public void setGroupRemoteId (String groupId) {
        mPrimaryValues.put ("groupRemoteId", groupId);
    }

    @JsonProperty("client_id")
    @Override
    public String getClientId() {
        return (String) mPrimaryValues.get("client_id");
    }

    @JsonProperty("user_id")
    @Override
    public String getUserId() {
        // A user id that is no text (the workout database's own user number) names no user here.
        final Object userId = mPrimaryValues.get("user_id");
        return userId instanceof String ? (String) userId : null;
    }

    @JsonProperty("version")
    @Override
    public int getVersion() {
        // Read through Number because values decoded from JSON or Smile may come back as Integer
        // or Long; an absent version reads as 0.
        final Number object = (Number) mPrimaryValues.get("version");
        return object != null ? object.intValue() : 0;
    }

    @Override
    public void setVersion(int version) {
        mPrimaryValues.put("version", version);
    }


    @JsonProperty("timezone")
    @Override
    public float getTimeZone() {
        final Number object = (Number) mPrimaryValues.get("timezone");
        final float returnValue;
        if (object != null) {
            returnValue = object.floatValue();
        } else {
            // No stored offset: derive it in hours from the default time zone at the check-in timestamp.
            final long timestamp = getTimeStamp();
            final TimeZone timeZone = GregorianCalendar.getInstance(Locale.getDefault()).getTimeZone();
            final long offset = timeZone.getOffset(timestamp);
            double hours = offset / (60.0 * 60 * 1000);
            // The derived offset is stored, as a Double, so later calls return the same value even
            // if the default zone changes. Example: an offset of -18,000,000 ms gives -5.0 hours.
            mPrimaryValues.put("timezone", hours);
            returnValue = (float) hours;
        }
        return returnValue;
    }

    @Override
    public void setTimeZone(float timeZone) {
        // Forces a new DateTimeZone instance to be counted for the changed offset.
        mCountedDateTimeZone = null;
        mPrimaryValues.put("timezone", timeZone);
    }

    @JsonProperty("timestamp")
    @Override
    public long getTimeStamp() {
        // An absent timestamp is filled with the current time on first read and stored, so
        // repeated reads, and the cached day count, agree on one instant.
        final Number object = (Number) mPrimaryValues.get("timestamp");
        final long returnValue;
        if (object != null) {
            returnValue = object.longValue();
        } else {
            returnValue = System.currentTimeMillis();
            mPrimaryValues.put("timestamp", returnValue);
        }
        return returnValue;
    }


    public void setTimestamp(long timestamp) {
        // Clears the cached day count so the next countTimestampInDays recounts from the new
        // timestamp.
        mCountedTimestampInDays = -1;
        mPrimaryValues.put("timestamp", timestamp);
    }

    @JsonProperty("value")
    @Override
    public double getValue() {
        // An absent value reads as 0 rather than null, matching the primitive return type.
        final Number object = (Number) mPrimaryValues.get("value");
        return object != null ? object.doubleValue() : 0;
    }

    @Override
    public void setValue(final double value) {
        mPrimaryValues.put("value", value);
    }


    @JsonProperty("start")
    @Override
    public Long getStart() {
        // Start, end, created and modified return null when absent rather than a default, so
        // callers can tell a missing time from zero.
        final Number object = (Number) mPrimaryValues.get("start");
        return object != null ? object.longValue() : null;
    }

    @Override
    public void setStart(final Long start) {
        mPrimaryValues.put("start", start);
    }

    @JsonProperty("end")
    @Override
    public Long getEnd() {
        final Number object = (Number) mPrimaryValues.get("end");
        return object != null ? object.longValue() : null;
    }

    @Override
    public void setEnd(final Long end) {
        mPrimaryValues.put("end", end);
    }


    @JsonProperty("modified")
    @Override
    public Long getModified() {
        final Number object = (Number) mPrimaryValues.get("modified");
        return object != null ? object.longValue() : null;
    }

    @Override
    public void setModified(final Long modified) {
        mPrimaryValues.put("modified", modified);

    }

    @JsonProperty("created")
    @Override
    public Long getCreated() {
        final Number object = (Number) mPrimaryValues.get("created");
        return object != null ? object.longValue() : null;
    }

    @Override
    public void setCreated(final Long created) {
        mPrimaryValues.put("created", created);
    }


    @JsonProperty("live")
    @Override
    public Boolean getLive() {
        // Direct cast: the stored value must be a Boolean or null.
        return (Boolean) mPrimaryValues.get("live");
    }


    @Override
    public void setLive(final Boolean live) {
        mPrimaryValues.put("live", live);
    }

    @JsonProperty("steps")
    @Override
    public Integer getSteps() {
        // Reading through Number keeps this working when a Long or Double was stored; for example
        // a stored 1200L returns 1200, and a stored 12.9 is cut to 12.
        final Number object = (Number) mPrimaryValues.get("steps");
        return object != null ? object.intValue() : null;
    }

    @Override
    public void setSteps(final Integer steps) {
        mPrimaryValues.put("steps", steps);
    }

    @JsonProperty("weight")
    @Override
    public Float getWeight() {
        final Number object = (Number) mPrimaryValues.get("weight");
        return object != null ? object.floatValue() : null;
    }

    @Override
    public void setWeight(final Float weight) {
        mPrimaryValues.put("weight", weight);
    }


    @JsonProperty("calories")
    @Override
    public Float getCalories() {
        final Number object = (Number) mPrimaryValues.get("calories");
        return object != null ? object.floatValue() : null;
    }

    @Override
    public void setCalories(final Float calories) {
        mPrimaryValues.put("calories", calories);
    }

    @JsonProperty("met")
    @Override
    public Float getMet() {
        final Number object = (Number) mPrimaryValues.get("met");
        return object != null ? object.floatValue() : null;
    }

    @Override
    public void setMet(final Float met) {
        mPrimaryValues.put("met", met);
    }

    @JsonProperty("distance")
    @Override
    public Float getDistance() {
        final Number object = (Number) mPrimaryValues.get("distance");
        return object != null ? object.floatValue() : null;
    }

    @Override
    public void setDistance(final Float distance) {
        mPrimaryValues.put("distance", distance);
    }

    @JsonProperty("duration")
    @Override
    public Double getDuration() {
        final Number object = (Number) mPrimaryValues.get("duration");
        return object != null ? object.doubleValue() : null;
    }

    @Override
    public void setDuration(final Double duration) {
        mPrimaryValues.put("duration", duration);
    }

    @SuppressWarnings("unused")
    @JsonProperty("activeDuration")
    @Override
    public Double getActiveDuration() {
        final Number object = (Number) mPrimaryValues.get("activeDuration");
        return object != null ? object.doubleValue() : null;
    }

    @Override
    public void setActiveDuration(final Double activeDuration) {
        mPrimaryValues.put("activeDuration", activeDuration);
    }

    @JsonProperty("activeCalories")
    @Override
    public Float getActiveCalories() {
        final Number object = (Number) mPrimaryValues.get("activeCalories");
        return object != null ? object.floatValue() : null;
    }

    @Override
    public void setActiveCalories(final Float activeCalories) {
        mPrimaryValues.put("activeCalories", activeCalories);
    }

    @JsonProperty("basalCalories")
    @Override
    public Float getBasalCalories() {
        final Number object = (Number) mPrimaryValues.get("basalCalories");
        return object != null ? object.floatValue() : null;
    }

    @Override
    public void setBasalCalories(final Float basalCalories) {
        mPrimaryValues.put("basalCalories", basalCalories);
    }

    @JsonProperty("walkCalories")
    @Override
    public Float getWalkCalories() {
        final Number object = (Number) mPrimaryValues.get("walkCalories");
        return object != null ? object.floatValue() : null;
    }

    @Override
    public void setWalkCalories(final Float walkCalories) {
        mPrimaryValues.put("walkCalories", walkCalories);
    }

    @JsonProperty("note")
    @Override
    public String getNote() {
        return (String) mPrimaryValues.get("note");
    }

    @Override
    public void setNote(final String note) {
        mPrimaryValues.put("note", note);
    }

    @Override
    @JsonProperty(value = "privacy")
    public void setPrivacy(Integer privacy) {
        mPrimaryValues.put("privacy", privacy);
    }

    // Returns the stored list itself; lists stored through setTags or the JSON creator are
    // unmodifiable views, so changing tags means passing a new list to setTags.
    @JsonProperty("tags")
    @JsonDeserialize(as = ArrayList.class, contentAs = String.class)
    @Override
    public List<String> getTags() {
        //noinspection unchecked
        return (List<String>) mPrimaryValues.get("tags");
    }

    @Override
    public void setTags(final List<String> tags) {
        // A null argument stores a null value under tags rather than removing the key, so
        // containsProperty("tags") still returns true afterwards.
        final List<String> t;
        if (tags != null) {
            t = Collections.unmodifiableList(tags);
        } else {
            t = null;
        }
        mPrimaryValues.put("tags", t);
    }

    @Override
    public void setWith(final List<UserPointer> userPointers) {
        // with is not in the table, so this routes to the secondary map; the list is stored as
        // given and may later be replaced by getWith with a converted copy.
        destinationMapForKey("with").put("with", userPointers);
    }

    @Override
    public List<UserPointer> getWith() {
        // Returns null when with is absent or not a List. Values decoded from JSON or a parcel are
        // lists of maps, so each map entry is rebuilt from its id and name keys.
        List<UserPointer> rv = null;
        HashMap<String, Object> destination = destinationMapForKey("with");
        final Object list = destination.get("with");
        if (list != null && list instanceof List<?>) {
            boolean replaced = false;

            // Entries that are already UserPointers are copied into rv as they are. Map entries
            // are converted before being added to the replacement list.
            for (Object object : (List<?>) list) {
                // Created lazily inside the loop and sized to the source list; an empty source
                // list leaves rv null until the else branch below returns the source list itself.
                if (rv == null) {
                    rv = new ArrayList<>(((List<?>) list).size());
                }
                if (object instanceof UserPointer) {
                    rv.add((UserPointer) object);
                    continue;
                }
                // Set for every entry that is not a UserPointer, including entries that fail to
                // convert and are dropped, so the rebuilt list replaces the stored one whenever
                // any entry needed work.
                replaced = true;
                try {
                    if (object instanceof Map<?, ?>) {
                        //noinspection unchecked
                        Map<String, Object> map = (Map<String, Object>) object;
                        UserPointer userPointer = new UserPointer(((String) map.get("id")), ((String) map.get("name")));
                        rv.add(userPointer);
                    } else {
                        Log.e(LOG_TAG, "Could not convert object \"" + object + "\" to UserPointer!");
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "Could not convert object \"" + object + "\" to UserPointer!", e);
                }
            }

            // The rebuilt list is stored back read-only, so the next call finds only UserPointers
            // and returns the stored list directly. Example: [pointer A, {id: 7, name: B}] becomes
            // [A, UserPointer(7, B)] and replaces the stored list, while an entry that is a number
            // is logged and left out.
            if (replaced) {
                rv = Collections.unmodifiableList(rv);
                //noinspection unchecked
                destination.put("with", rv);
            } else {
                //noinspection unchecked
                rv = (List<UserPointer>) list;
            }
        }
        return rv;
    }

    @Override
    public void setPlace(final Place place) {
        destinationMapForKey("place").put("place", place);
    }

    @Override
    public Place getPlace() {
        // Returns a stored Place directly; a map from JSON or a parcel is converted and cached
        // back; a value of any other type yields null.
        Place rv = null;
        HashMap<String, Object> destination = destinationMapForKey("place");
        final Object place = destination.get("place");
        if (place != null) {
            if (place instanceof Place) {
                rv = (Place) place;
            } else if (place instanceof Map<?, ?>) {
                try {
                    //noinspection unchecked
                    final Map<String, Object> placeMap = (Map<String, Object>) place;
                    final String name = (String) placeMap.get("name");
                    //noinspection unchecked
                    final Map<String, Number> location = (Map<String, Number>) placeMap.get("location");
                    // A map without a location fails here; the catch logs it and the method
                    // returns null, leaving the raw map stored.
                    final Number longitude = location.get("longitude");
                    final Number latitude = location.get("latitude");

                    // Both coordinates are required; with either missing nothing is built, the raw
                    // map stays stored, and every later call tries again. Example: {name: Park,
                    // location: {longitude: 14.4, latitude: 50.1}} becomes Place(Park,
                    // Location(14.4, 50.1)).
                    if (longitude != null && latitude != null) {
                        final Location loc = new Location(longitude.doubleValue(), latitude.doubleValue());
                        rv = new Place(name, loc);
                        // Caching the converted object lets later calls take the instanceof Place
                        // branch and skip the map conversion.
                        destination.put("place", rv);
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "Could not convert Map into Place object!", e);
                }
            }
        }
        return rv;
    }

    @SuppressWarnings("unused")
    @JsonProperty("deleted")
    protected Boolean jsonIsDeleted() {
        // Returns true when deleted and null otherwise, and the class's NON_NULL rule then leaves
        // the deleted field out of the JSON entirely.
        return isDeleted() ? true : null;
    }

    @Override
    @JsonIgnore
    public boolean isDeleted() {
        Boolean object = (Boolean) mPrimaryValues.get("deleted");
        return object != null ? object : false;
    }

    @SuppressWarnings("unused")
    @JsonProperty("deleted")
    public void setDeleted(final Boolean deleted) {
        // A null flag is stored as false, so isDeleted never finds null after this setter.
        mPrimaryValues.put("deleted", deleted != null ? deleted : false);
    }

    @SuppressWarnings("unused")
    @JsonAnyGetter
    protected Map<String, Object> supplementaryValues() {
        // Returns the live secondary map; Jackson writes each entry as its own top-level JSON
        // field beside the annotated properties.
        return mSecondaryValues;
    }

    @SuppressWarnings("unused")
    @JsonAnySetter
    protected void setSupplementaryValue(final String name, final Object value) {
        // photos is kept only as a non-empty List or ArrayNode; an empty one is logged and
        // skipped, and a null or any other type is dropped without a log. Every other name is
        // stored as given, null included, straight into the secondary map without going through
        // destinationMapForKey.
        if (name.equals("photos")) {
            if (value != null) {
                if (value instanceof List<?>) {
                    final List<?> objectList = (List<?>) value;
                    if (!objectList.isEmpty()) {
                        mSecondaryValues.put(name, value);
                    } else {
                        Log.w(LOG_TAG, "Empty photos list detected! Skipping...");
                    }
                } else if (value instanceof ArrayNode) {
                    final ArrayNode arrayNode = (ArrayNode) value;
                    if (arrayNode.size() > 0) {
                        mSecondaryValues.put(name, value);
                    } else {
                        Log.w(LOG_TAG, "Empty photos array node detected! Skipping...");
                    }
                }
            }
        } else {
            mSecondaryValues.put(name, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        // Each map is serialized in its own try block; a failure is logged and leaves null in that
        // map's slot only, so the other map still travels.
        ObjectMapper smileObjectMapper = ObjectMapperProvider.getSharedSmileInstance();
        byte primaryValues[] = null;
        byte secondaryValues[] = null;
        try {
            primaryValues = smileObjectMapper.writeValueAsBytes(mPrimaryValues);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Could not serialize primary values!\n" + mPrimaryValues, e);
        }
        try {
            secondaryValues = smileObjectMapper.writeValueAsBytes(mSecondaryValues);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Could not serialize secondary values!\n" + mSecondaryValues, e);
        }

        // Order matters: primary then secondary, the same order the parcel constructor reads them
        // back.
        ParcelHelper.writeNullable(dest, primaryValues);
        ParcelHelper.writeNullable(dest, secondaryValues);
    }

    @NonNull
    protected final HashMap<String, Object> destinationMapForKey(@NonNull final String key) {
        final HashMap<String, Object> destination;
        // Routing rule for all generic accessors: keys in the table go to the primary map and
        // every other key to the secondary map. Example: steps and tags go to primary, place, with
        // and photos to secondary.
        if (MAIN_PROPERTIES_TYPES_MAP.containsKey(key)) {
            destination = mPrimaryValues;
        } else {
            destination = mSecondaryValues;
        }

        return destination;
    }

    @Override
    public void setProperty(final String property, final String value) {
        // The typed overloads store the value as given with no conversion or check; for a key in
        // the table the value must fit what the matching getter reads, such as a Number for steps,
        // because the getters cast it.
        destinationMapForKey(property).put(property, value);
    }

    @Override
    public void setProperty(final String property, final Byte value) {
        destinationMapForKey(property).put(property, value);
    }

    @Override
    public void setProperty(final String property, final Short value) {
        destinationMapForKey(property).put(property, value);
    }

    @Override
    public void setProperty(final String property, final Integer value) {
        destinationMapForKey(property).put(property, value);
    }

    @Override
    public void setProperty(final String property, final Long value) {
        destinationMapForKey(property).put(property, value);
    }

    @Override
    public void setProperty(final String property, final Float value) {
        destinationMapForKey(property).put(property, value);
    }

    @Override
    public void setProperty(final String property, final Double value) {
        destinationMapForKey(property).put(property, value);
    }

    @Override
    public void setProperty(final String property, final Boolean value) {
        destinationMapForKey(property).put(property, value);
    }

    @Override
    public void setProperty(final String property, final List<Object> value) {
        // Passes only for keys the table does not list or lists as List, so tags is accepted and
        // steps makes junit's Assert throw AssertionFailedError before anything is stored.
        Assert.assertTrue("Primary properties list can only take primitive values or String!",
                MAIN_PROPERTIES_TYPES_MAP.get(property) == null || List.class == MAIN_PROPERTIES_TYPES_MAP.get(property)
        );
        destinationMapForKey(property).put(property, value);
    }

    @Override
    public void setProperty(final String property, final Map<String, Object> value) {
        // Maps may never go under a key in the table; after the check the value goes straight to
        // the secondary map, which is the routed map for any key that passes.
        Assert.assertFalse("Primary properties list can only take primitive values or String!",
                MAIN_PROPERTIES_TYPES_MAP.containsKey(property)
        );
        mSecondaryValues.put(property, value);
    }

    @Override
    public void removeProperty(final String property) {
        // Removes the key from its routed map, so it then reads as absent; storing null instead
        // would keep the key and containsProperty would still count it.
        destinationMapForKey(property).remove(property);
    }

    public static MutableCheckIn toMutable(ICheckIn iCheckIn) {
        // An existing MutableCheckIn comes back as the same instance, so changes affect the
        // caller's object; any other ICheckIn is copied into a new CheckIn through the two-map
        // constructor.
        return iCheckIn instanceof MutableCheckIn ? ((MutableCheckIn) iCheckIn) : new CheckIn(iCheckIn.getPrimaryValues(), iCheckIn.getSecondaryValues());
    }

    public void clear() {
        // Empties both maps, type and remote id included; afterwards getTimeStamp and getTimeZone
        // refill their keys on the next read, and the other getters give their absent-value
        // results.
        mPrimaryValues.clear();
        mSecondaryValues.clear();
    }

    @Override
    public boolean containsProperty(String... props) {
        // True as soon as any named property is present in its routed map; calling with no
        // arguments gives false.
        boolean exists = false;
        for (String prop : props) {
            // With a single String argument Java picks the private non-varargs overload, so this
            // is not a recursive call.
            if (containsProperty(prop)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    @Override
    public boolean isSubtypeOf(String... subtypes) {
        // Each given subtype is compared with the stored one through
        // TextUtils.stringEqualsIgnoreCase; the first match ends the loop, and an empty argument
        // list gives false.
        boolean isSubtypeOf = false;
        for (String subtype : subtypes) {
            if (TextUtils.stringEqualsIgnoreCase(subtype, getSubtype())) {
                isSubtypeOf = true;
                break;
            }
        }
        return isSubtypeOf;
    }

    @Override
    public boolean isTypeOf(String... types) {
        // Same pattern as isSubtypeOf, comparing each given type with the stored type.
        boolean isTypeOf = false;
        for (String type : types) {
            if (TextUtils.stringEqualsIgnoreCase(type, getType())) {
                isTypeOf = true;
                break;
            }
        }
        return isTypeOf;
    }

    private boolean containsProperty(String prop) {
        // Checks presence of the key, not of a non-null value: a key stored with null still
        // counts.
        return destinationMapForKey(prop).containsKey(prop);
    }


    @Override
    public void setProperty(final String property, final Object value) {
        final Class<?> propertyClass = MAIN_PROPERTIES_TYPES_MAP.get(property);
        Object convertedValue = value;
        // Keys in the table other than tags are converted to their table class through
        // ValueConverter before storing; unknown keys and tags are stored as given.
        if (propertyClass != null && !propertyClass.equals(List.class)) {
            try {
                ValueConverter valueConverter = ValueConverter.valueConverterForType(propertyClass);
                if (valueConverter != null) {
                    convertedValue = valueConverter.convert(value);
                }
            } catch (Throwable e) {
                // A failed conversion keeps the original value.
            }
            // The final value must be exactly the table class or null. Example: for steps, if the
            // Integer converter returns an Integer it is stored, but if conversion throws and the
            // original Long is kept, the assertion throws AssertionFailedError and nothing is
            // stored.
            Assert.assertTrue("Primary properties value class different than expected!" +
                            " Expected " + MAIN_PROPERTIES_TYPES_MAP.get(property) +
                            " found " + (convertedValue != null ? convertedValue.getClass() : null) + "!",
                    MAIN_PROPERTIES_TYPES_MAP.get(property) == null || convertedValue == null || (convertedValue.getClass() == MAIN_PROPERTIES_TYPES_MAP.get(property))
            );
        }

        // Routed like every generic setter; for keys in the table this is the primary map.
        destinationMapForKey(property).put(property, convertedValue);
    }

    @Override
    public Object getProperty(final String property) {
        return destinationMapForKey(property).get(property);
    }

    @Override
    public String getPropertyAsString(final String property) {
        final Object value = destinationMapForKey(property).get(property);
        // Each getPropertyAs method converts the stored value for the caller and never writes
        // back, so the stored form stays as it was; an absent property passes null to the
        // converter.
        return (String) ValueConverter.valueConverterForType(String.class).convert(value);
    }

    @Override
    public Number getPropertyAsNumber(final String property) {
        final Object value = destinationMapForKey(property).get(property);
        return (Number) ValueConverter.valueConverterForType(Number.class).convert(value);
    }

    @Override
    public Long getPropertyAsLong(final String property) {
        final Object value = destinationMapForKey(property).get(property);
        return (Long) ValueConverter.valueConverterForType(Long.class).convert(value);
    }

    @Override
    public Integer getPropertyAsInteger(final String property) {
        final Object value = destinationMapForKey(property).get(property);
        return (Integer) ValueConverter.valueConverterForType(Integer.class).convert(value);
    }

    @Override
    public Short getPropertyAsShort(final String property) {
        final Object value = destinationMapForKey(property).get(property);
        return (Short) ValueConverter.valueConverterForType(Short.class).convert(value);
    }

    @Override
    public Byte getPropertyAsByte(final String property) {
        final Object value = destinationMapForKey(property).get(property);
        return (Byte) ValueConverter.valueConverterForType(Byte.class).convert(value);
    }

    @Override
    public Double getPropertyAsDouble(final String property) {
        final Object value = destinationMapForKey(property).get(property);
        return (Double) ValueConverter.valueConverterForType(Double.class).convert(value);
    }

    @Override
    public Float getPropertyAsFloat(final String property) {
        final Object value = destinationMapForKey(property).get(property);
        return (Float) ValueConverter.valueConverterForType(Float.class).convert(value);
    }

    @Override
    public Boolean getPropertyAsBoolean(final String property) {
        final Object value = destinationMapForKey(property).get(property);
        return (Boolean) ValueConverter.valueConverterForType(Boolean.class).convert(value);
    }

    @Override
    public byte[] getPropertyAsByteArray(String property) {
        final Object value = destinationMapForKey(property).get(property);
        return (byte[]) ValueConverter.valueConverterForType(byte[].class).convert(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getPropertyAsList(final String property) {
        // Unlike the scalar getters there is no conversion: the stored list is returned as is with
        // an unchecked element type, and a value that is not a List is logged and yields null.
        List<T> ret = null;
        final Object value = destinationMapForKey(property).get(property);
        if (value != null) {
            if (value instanceof List<?>) {
                ret = (List<T>) value;
            } else {
                Log.e(LOG_TAG, "Cannot cast value for " + property + " to a List! Class: " + value.getClass() + ", Value:" + value);
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getPropertyAsMap(final String property) {
        Map<String, Object> ret = null;
        final Object value = destinationMapForKey(property).get(property);
        if (value != null) {
            // Same pattern as getPropertyAsList: the stored map itself, or null with a log for any
            // value that is not a Map.
            if (value instanceof Map<?, ?>) {
                ret = (Map<String, Object>) value;
            } else {
                Log.e(LOG_TAG, "Cannot cast value for " + property + " to a Map<String, Object>: " + value);
            }
        }
        return ret;
    }

    @JsonIgnore
    @Override
    public Set<String> propertiesList() {
        final Set<String> primaryKeys = mPrimaryValues.keySet();
        final Set<String> secondaryKeys = mSecondaryValues.keySet();
        // Sized for the case of no shared keys; a key present in both maps appears once in the
        // set. The result is a new set, so changing it does not touch the check-in.
        final int size = primaryKeys.size() + secondaryKeys.size();
        final HashSet<String> propertiesSet = new HashSet<>(size);
        propertiesSet.addAll(primaryKeys);
        propertiesSet.addAll(secondaryKeys);
        return propertiesSet;
    }

    @Override
    @JsonIgnore
    public Map<String, Object> getPrimaryValues() {
        // Read-only views, not copies: later changes to this check-in show through them.
        return Collections.unmodifiableMap(mPrimaryValues);
    }

    @Override
    @JsonIgnore
    public Map<String, Object> getSecondaryValues() {
        return Collections.unmodifiableMap(mSecondaryValues);
    }

    /**
     * Parse some expected value as a double but read it as a double only if the
     * double value is in range -23.0 to 23.0.
     * <p/>
     * If the value is out of this range, just try to divide it by 100 and
     * test again.
     */
    public static class TimeZoneOffsetDeserializer extends DoubleDeserializer {
        /**
         * Worked examples: GMT+0200 loses its prefix, parses to 200 and scales to 2.0; -500
         * becomes -5.0; 3000 scales to 30, is still out of range and becomes 0.0; an in-range 5.5
         * passes unchanged.
         */
        @Override
        public Double deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            double value;
            try {
                if (p.getCurrentToken() == JsonToken.VALUE_STRING) {
                    String strValue = p.getText();
                    // Only a leading GMT is stripped; Double.parseDouble accepts the sign that
                    // follows, so GMT-3 reads as -3.0.
                    if (strValue.startsWith("GMT")) {
                        strValue = strValue.substring(3);
                    }
                    value = Double.parseDouble(strValue);
                } else {
                    // Numbers and every other token go through DoubleDeserializer, which maps
                    // non-numeric tokens to 0.0 before the range check runs.
                    value = super.deserialize(p, ctxt);
                }
                if (value < -23 || value > 23) {
                    value /= 100;
                    if (value < -23 || value > 23) {
                        Log.w(getClass().getSimpleName(), "Could not read value as double in range <-23, 23> for key \"" + p.getCurrentName() + "\", returning 0.0!");
                        value = 0.0;
                    }
                }
            } catch (JsonParseException | JsonMappingException e) {
                value = 0.0;
                Log.w(getClass().getSimpleName(), "Could not read value as double for key \"" + p.getCurrentName() + "\"!");
            }
            return value;
        }
    }


    /**
     * Simple double value deserializer, that tries to return the double value
     * from numeric token if it's possible, otherwise it just returns 0.0.
     * <p/>
     * For any JsonParseException or JsonMappingException it returns 0.0.
     */
    public static class DoubleDeserializer extends JsonDeserializer<Double> {
        @Override
        public Double deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            double value;
            try {
                JsonToken token = p.getCurrentToken();
                // Numeric tokens pass through as doubles; an integer token such as 42 is widened
                // to 42.0.
                if (token == JsonToken.VALUE_NUMBER_FLOAT || token == JsonToken.VALUE_NUMBER_INT) {
                    value = p.getDoubleValue();
                } else if (token == JsonToken.START_ARRAY) {
                    value = 0.0;
                    Log.w(getClass().getSimpleName(), "Could not read value as double for key \"" + p.getCurrentName() + "\"!");
                    // Consumes the rest of the array, nested arrays included, so the parser stops
                    // on the matching END_ARRAY as Jackson expects after a value. Example: for [1,
                    // [2]] depth goes 1, 2, 1, 0.
                    int depth = 1;
                    while (depth > 0) {
                        token = p.nextToken();
                        if (token == JsonToken.START_ARRAY) {
                            depth++;
                        } else if (token == JsonToken.END_ARRAY) {
                            depth--;
                        }
                    }
                } else if (token == JsonToken.START_OBJECT) {
                    value = 0.0;
                    Log.w(getClass().getSimpleName(), "Could not read value as double for key \"" + p.getCurrentName() + "\"!");
                    // Same skipping for objects; only object brackets are counted, which is enough
                    // because brackets nest in pairs, so {a: {b: 1}} ends after its second
                    // END_OBJECT.
                    int depth = 1;
                    while (depth > 0) {
                        token = p.nextToken();
                        if (token == JsonToken.START_OBJECT) {
                            depth++;
                        } else if (token == JsonToken.END_OBJECT) {
                            depth--;
                        }
                    }
                } else if (token == JsonToken.VALUE_STRING) {
                    // Numeric text such as "3.5" parses to 3.5.
                    value = Double.parseDouble(p.getText());
                } else if (token == JsonToken.VALUE_FALSE) {
                    // Booleans map to 0.0 and 1.0; null and any remaining token map to 0.0.
                    value = 0.0;
                } else if (token == JsonToken.VALUE_TRUE) {
                    value = 1.0;
                } else if (token == JsonToken.VALUE_NULL) {
                    value = 0.0;
                } else {
                    value = 0.0;
                }
            } catch (JsonParseException | JsonMappingException e) {
                // Only Jackson's parse and mapping errors turn into 0.0 here; other exceptions,
                // such as NumberFormatException from text that parseDouble rejects, are not caught
                // and propagate to the caller.
                value = 0.0;
                Log.w(getClass().getSimpleName(), "Could not read value as double for key \"" + p.getCurrentName() + "\"!");
            }
            return value;
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CheckIn{");
        // Prints primary entries then secondary entries as key=value pairs in one flat list; the
        // order within each map follows HashMap iteration and is not fixed.
        Map<String, Object> valuesArray[] = new Map[] {
                mPrimaryValues,
                mSecondaryValues
        };
        // Empty before the first entry and a comma afterwards, so no separator leads the output; a
        // check-in with no properties prints CheckIn{}.
        String separatorBetweenKeyAndNext = "";
        for (Map<String, Object> primaryValue : valuesArray) {
            if (primaryValue != null) {
                for (Map.Entry<String, Object> entries : primaryValue.entrySet()) {
                    stringBuilder.append(separatorBetweenKeyAndNext);
                    stringBuilder.append(entries.getKey()).append("=").append(entries.getValue());
                    separatorBetweenKeyAndNext = ", ";
                }
            }
        }

        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
