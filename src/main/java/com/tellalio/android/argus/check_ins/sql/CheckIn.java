/*
 * Holds one check-in record as two key-value maps: a primary map whose keys are the columns listed
 * in CheckInsDatabaseHelper.DATABASE_PROPERTIES_TYPES_MAP, and a secondary map for every other
 * property. A check-in can be built from a cursor row, from ready maps, or from a Parcel, and it
 * is written back out through toContentValues or writeToParcel. Secondary values read from the
 * database stay as an undecoded blob plus a set of field names until something needs them;
 * loadSecondaryValuesIfNeeded then merges the blob into the secondary map and clears both raw
 * fields. Typed getters, the generic getProperty family and Jackson's any-getter/any-setter all
 * reach secondary data through that lazy step.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Place;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.argus.utils.SerializationUtils;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.converters.ValueConverter;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.joda.time.DateTimeZone;

/**
 * A CheckIn sql-based implementation.
 */
@JsonIgnoreProperties({
        "primaryValues", "secondaryValues",
        "mRawSecondaryValues", "mPrimaryValues", "mSecondaryValues"
})
final class CheckIn implements Parcelable, ICheckIn {

    /**
     * The log tag.
     */
    private static final String LOG_TAG = "CheckIn";

    // Lets the shared Smile mapper decode the parcelled byte arrays straight into HashMap<String,
    // Object>, the same type that both value maps use.
    private static final TypeReference<HashMap<String, Object>> MAP_TYPE_REFERENCE = new TypeReference<HashMap<String, Object>>() {};

    // Parcel creator used by the platform; it delegates to the Parcel constructor, which must read
    // the fields in the exact order writeToParcel writes them.
    public static final Parcelable.Creator<CheckIn> CREATOR = new Parcelable.Creator<CheckIn>() {
        @Override
        public CheckIn createFromParcel(Parcel in) {
            return new CheckIn(in);
        }

        @Override
        public CheckIn[] newArray(int size) {
            return new CheckIn[size];
        }
    };

    /**
     * Time zone computed lazily from the time zone offset.
     */
    @JsonIgnore
    private DateTimeZone mCountedDateTimeZone;

    /**
     * Values that can be stored inside the actual SQLite database - properties on this section are
     * defined inside {@link CheckInsDatabaseHelper#DATABASE_PROPERTIES_TYPES_MAP CheckInsDatabaseHelper.DATABASE_PROPERTIES_TYPES_MAP}.
     * <p/>
     * Please note that this collection is mutable, so before returning this value from any
     * API it is needed to be wrapped around {@link Collections#unmodifiableMap(Map) Collections.unmodifiableMap(Map)}.
     */
    @JsonIgnore
    private HashMap<String, Object> mPrimaryValues;

    /**
     * Values that cannot be stored inside the actual SQLite database.
     * <p/>
     * It is possible for this collection to be empty, but the {@link #mRawSecondaryValues raw values}
     * field to be filled with data. In this case {@link #loadSecondaryValuesIfNeeded()} shall be
     * called and all the fields will be read and filled with the proper values.
     * <p/>
     * It is also possible for it to hold some secondary values while raw secondary values are
     * still set. Users can check whether they are in this case by checking whether
     * {@link #mRawSecondaryValues mRawSecondaryValues} is set.
     */
    @JsonIgnore
    private HashMap<String, Object> mSecondaryValues;

    /**
     * The usual case this is kept as null; if it is filled with values it means that
     * {@link #mSecondaryValues} are not loaded yet. <br />
     * You should explicitly check whether this raw value is present and if it is, you should call
     * {@link #loadSecondaryValuesIfNeeded() loadSecondaryValuesIfNeeded} method and then read the
     * proper {@link #mSecondaryValues secondary values}.
     */
    @JsonIgnore
    private byte[] mRawSecondaryValues;

    /**
     * An auxiliary set containing the field names (i.e. - keys) for non-persisted values inside the
     * database. Every time {@link #mRawSecondaryValues mRawSecondaryValues} variable is filled with
     * the raw binary data keep this updated as well.
     */
    @JsonIgnore
    private Set<String> mRawSecondaryValuesFieldNames;

    // Reads four parcel entries in a fixed order: Smile-encoded primary map, Smile-encoded
    // secondary map, raw secondary blob, then the raw field-name set. This matches writeToParcel,
    // so changing one side without the other shifts every later read.
    CheckIn(@NonNull Parcel source) {
        super();

        // Both maps are created empty first, so they are never null even when decoding below
        // fails.
        mPrimaryValues = new HashMap<String, Object>();
        mSecondaryValues = new HashMap<String, Object>();

        ObjectMapper smileObjectMapper = ObjectMapperProvider.getSharedSmileInstance();
        byte[] primaryValues = ParcelHelper.readNullableByteArray(source);
        byte[] secondaryValues = ParcelHelper.readNullableByteArray(source);

        HashMap<String, Object> primary = null;
        HashMap<String, Object> secondary = null;

        // If Smile decoding throws, the error is logged and the primary map stays empty instead of
        // failing the whole unparcel.
        try {
            primary = smileObjectMapper.readValue(primaryValues, MAP_TYPE_REFERENCE);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not deserialize primary values!", t);
        }

        // Same handling for the secondary map: a decode failure is logged and leaves it empty.
        try {
            secondary = smileObjectMapper.readValue(secondaryValues, MAP_TYPE_REFERENCE);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not deserialize secondary values!", t);
        }

        if (primary != null) {
            mPrimaryValues.putAll(primary);
        }

        if (secondary != null) {
            mSecondaryValues.putAll(secondary);
        }

        // The raw blob and its field names travel through the parcel unparsed, so a check-in that
        // was never loaded is still lazy on the receiving side.
        mRawSecondaryValues = ParcelHelper.readNullableByteArray(source);
        mRawSecondaryValuesFieldNames = ParcelHelper.readStringSet(source);
    }

    // The two maps are copied, so later edits to the caller's maps don't reach this check-in; the
    // raw blob and the field-name set are kept by reference.
    CheckIn(@NonNull Map<String, Object> primaryValues, @NonNull Map<String, Object> secondaryValues,
            Set<String> rawSecondaryValuesFieldNames, byte[] rawSecondaryValues) {
        super();

        mPrimaryValues = new HashMap<String, Object>(primaryValues);
        mSecondaryValues = new HashMap<String, Object>(secondaryValues);
        mRawSecondaryValues = rawSecondaryValues;
        mRawSecondaryValuesFieldNames = rawSecondaryValuesFieldNames;
    }

    // Builds a check-in from the cursor's current row. The three arrays are indexed by cursor
    // column, so they must line up with the cursor's columns and with each other. The secondary
    // map starts empty; secondary data is only kept as raw bytes here and is decoded later on
    // demand.
    CheckIn(
            @NonNull Cursor cursor,
            String[] columnsNames,
            int[] columnsTypes,
            ValueConverter<?>[] columnsValueConverters) {
        super();

        mPrimaryValues = new HashMap<String, Object>(cursor.getColumnCount());
        mSecondaryValues = new HashMap<String, Object>(32);

        // The loop is bounded by the converter array, not by the cursor's column count, so a
        // column beyond that array is never read.
        int columnsCount = columnsValueConverters.length;
        for (int columnIndex = 0; columnIndex < columnsCount; columnIndex++) {
            ValueConverter valueConverter = columnsValueConverters[columnIndex];
            // A null converter marks a column to skip entirely.
            if (valueConverter == null)
                continue;
            Object value = valueConverter.getFromCursor(cursor, columnIndex, columnsTypes[columnIndex]);
            // A NULL column leaves no key at all, so containsProperty later reports it absent
            // rather than present with a null value.
            if (value == null) {
                continue;
            }

            // The two supplementary columns fill the raw secondary fields and never the primary
            // map; toContentValues writes them again from the secondary state.
            if ("__supplementary_data".equals(columnsNames[columnIndex])) {
                mRawSecondaryValues = (byte[]) value;
            } else if ("__supplementary_field_names".equals(columnsNames[columnIndex])) {
                String wrappedValues = (String) value;
                Set<String> secondaryFieldNames = CheckInsDatabase.splitSingleEntityIntoStringSet(wrappedValues);
                mRawSecondaryValuesFieldNames = secondaryFieldNames;
            } else if ("tags".equals(columnsNames[columnIndex])) {
                String wrappedValues = (String) value;
                List<String> tags = CheckInsDatabase.splitSingleEntityIntoStringList(wrappedValues);

                mPrimaryValues.put("tags", tags);
            } else {
                mPrimaryValues.put(columnsNames[columnIndex], value);
            }
        }
    }

    /**
     * Returns the secondary values so they are serialized as top-level JSON properties.
     */
    @JsonAnyGetter
    protected Map<String, Object> supplementaryValues() {
        // Loads pending raw values first so the JSON output also contains the lazily stored
        // properties; the returned map is the live secondary map.
        loadSecondaryValuesIfNeeded();

        return mSecondaryValues;
    }

    // Jackson sends every JSON property without its own setter here. Loading first matters: if the
    // raw blob were merged after this put, its putAll would overwrite a value that had just been
    // set under the same key.
    @JsonAnySetter
    protected void setSupplementaryValue(String name, Object value) {
        loadSecondaryValuesIfNeeded();

        mSecondaryValues.put(name, value);
    }

    /**
     * Gets the local check in id.
     *
     * @return the local check in id
     */
    @Override
    @JsonProperty("id")
    public String getId() {
        // Primary getters read straight from the primary map and never trigger the lazy load,
        // since these keys are database columns.
        return (String) mPrimaryValues.get("id");
    }

    /**
     * Sets the local check in id.
     *
     * @param id the local check in id
     */
    public void setId(String id) {
        mPrimaryValues.put("id", id);
    }

    /**
     * Gets the remote check in id.
     *
     * @return the remote check in id
     */
    @Override
    @JsonProperty("remoteid")
    public String getRemoteId() {
        return (String) mPrimaryValues.get("remoteid");
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    @Override
    @JsonProperty("type")
    public String getType() {
        return (String) mPrimaryValues.get("type");
    }

    /**
     * Gets the subtype.
     *
     * @return the subtype
     */
    @Override
    @JsonProperty("subtype")
    public String getSubtype() {
        return (String) mPrimaryValues.get("subtype");
    }

    /**
     * Gets the check-in's client id.
     *
     * @return the client id
     */
    @Override
    @JsonProperty("client_id")
    public String getClientId() {
        return (String) mPrimaryValues.get("client_id");
    }

    /**
     * Gets the check-in's user id.
     *
     * @return the user id
     */
    @Override
    @JsonProperty("user_id")
    public String getUserId() {
        return (String) mPrimaryValues.get("user_id");
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    @Override
    @JsonProperty("version")
    public int getVersion() {
        // The stored value is read as a Number, so any numeric box from the cursor or from JSON
        // works; a missing key gives 0.
        Number object = (Number) mPrimaryValues.get("version");

        return object != null ? object.intValue() : 0;
    }

    /**
     * Gets the time zone.
     *
     * @return the time zone
     */
    @Override
    @JsonProperty("timezone")
    public float getTimeZone() {
        // Missing timezone gives 0, which countDateTimeZone then turns into a zone through
        // DateUtils.
        Number object = (Number) mPrimaryValues.get("timezone");

        return object != null ? object.floatValue() : 0;
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    @Override
    @JsonProperty("timestamp")
    public long getTimeStamp() {
        Number object = (Number) mPrimaryValues.get("timestamp");

        return object != null ? object.longValue() : 0;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    @Override
    @JsonProperty("value")
    public double getValue() {
        Number object = (Number) mPrimaryValues.get("value");

        return object != null ? object.doubleValue() : 0;
    }

    /**
     * Gets the start time.
     *
     * @return the start time
     */
    @Override
    @JsonProperty("start")
    public Long getStart() {
        // The boxed getters return null for a missing key, so callers can tell "not set" apart
        // from 0.
        Number object = (Number) mPrimaryValues.get("start");

        return object != null ? object.longValue() : null;
    }

    /**
     * Gets the created time.
     *
     * @return the created time
     */
    @Override
    @JsonProperty("created")
    public Long getCreated() {
        Number object = (Number) mPrimaryValues.get("created");

        return object != null ? object.longValue() : null;
    }

    /**
     * Gets the modified time.
     *
     * @return the modified time
     */
    @Override
    @JsonProperty("modified")
    public Long getModified() {
        Number object = (Number) mPrimaryValues.get("modified");

        return object != null ? object.longValue() : null;
    }

    /**
     * Gets the end time.
     *
     * @return the end time
     */
    @Override
    @JsonProperty("end")
    public Long getEnd() {
        Number object = (Number) mPrimaryValues.get("end");

        return object != null ? object.longValue() : null;
    }

    @Override
    @JsonProperty("live")
    public Boolean getLive() {
        // A missing key gives null rather than false; the ternary only passes the stored Boolean
        // through.
        Boolean object = (Boolean) mPrimaryValues.get("live");

        return object != null ? object : null;
    }

    /**
     * Gets the steps.
     *
     * @return the step count value
     */
    @Override
    @JsonProperty("steps")
    public Integer getSteps() {
        Number object = (Number) mPrimaryValues.get("steps");

        return object != null ? object.intValue() : null;
    }

    /**
     * Gets the weight.
     *
     * @return the weight value
     */
    @Override
    @JsonProperty("weight")
    public Float getWeight() {
        Number object = (Number) mPrimaryValues.get("weight");

        return object != null ? object.floatValue() : null;
    }

    /**
     * Gets the calories.
     *
     * @return the calories value
     */
    @Override
    @JsonProperty("calories")
    public Float getCalories() {
        Number object = (Number) mPrimaryValues.get("calories");

        return object != null ? object.floatValue() : null;
    }

    /**
     * Gets the metabolic rate.
     *
     * @return the metabolic rate
     */
    @Override
    @JsonProperty("met")
    public Float getMet() {
        Number object = (Number) mPrimaryValues.get("met");

        return object != null ? object.floatValue() : null;
    }

    /**
     * Gets the distance.
     *
     * @return the distance
     */
    @Override
    @JsonProperty("distance")
    public Float getDistance() {
        Number object = (Number) mPrimaryValues.get("distance");

        return object != null ? object.floatValue() : null;
    }

    /**
     * Gets the duration.
     *
     * @return the duration
     */
    @Override
    @JsonProperty("duration")
    public Double getDuration() {
        Number object = (Number) mPrimaryValues.get("duration");

        return object != null ? object.doubleValue() : null;
    }

    /**
     * Gets the activeDuration.
     *
     * @return the activeDuration
     */
    @Override
    @JsonProperty("activeDuration")
    public Double getActiveDuration() {
        Number object = (Number) mPrimaryValues.get("activeDuration");

        return object != null ? object.doubleValue() : null;
    }

    /**
     * Gets the activeCalories.
     *
     * @return the activeCalories
     */
    @Override
    @JsonProperty("activeCalories")
    public Float getActiveCalories() {
        Number object = (Number) mPrimaryValues.get("activeCalories");

        return object != null ? object.floatValue() : null;
    }

    /**
     * Gets the basalCalories.
     *
     * @return the basalCalories
     */
    @Override
    @JsonProperty("basalCalories")
    public Float getBasalCalories() {
        Number object = (Number) mPrimaryValues.get("basalCalories");

        return object != null ? object.floatValue() : null;
    }

    /**
     * Gets the walkCalories.
     *
     * @return the walkCalories
     */
    @Override
    @JsonProperty("walkCalories")
    public Float getWalkCalories() {
        Number object = (Number) mPrimaryValues.get("walkCalories");

        return object != null ? object.floatValue() : null;
    }

    /**
     * Gets the note.
     *
     * @return the note
     */
    @Override
    @JsonProperty("note")
    public String getNote() {
        return (String) mPrimaryValues.get("note");
    }

    /**
     * Gets the tags.
     *
     * @return the tags
     */
    @Override
    @JsonProperty("tags")
    @JsonDeserialize(as = ArrayList.class, contentAs = String.class)
    public List<String> getTags() {
        // The cursor constructor stores tags as a List, so this cast holds for rows read from the
        // database.
        return (List<String>) mPrimaryValues.get("tags");
    }

    /**
     * Gets the privacy.
     *
     * @return the privacy
     */
    @Override
    @JsonProperty("privacy")
    public Integer getPrivacy() {
        return (Integer) mPrimaryValues.get("privacy");
    }

    /**
     * Gets the group remote id.
     *
     * @return the group remote id
     */
    @Override
    public String getGroupRemoteId() {
        return (String) mPrimaryValues.get("groupRemoteId");
    }

    /**
     * Gets the users attached to this check-in, converting raw maps into {@link UserPointer}s.
     *
     * @return the user pointers
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<UserPointer> getWith() {
        // Looks up "with" in whichever map the key belongs to, turning raw maps (from JSON) into
        // UserPointer objects built from their "id" and "name" entries. Example: [pointerA,
        // {id:"2", name:"b"}, 5] becomes [pointerA, UserPointer("2","b")]; the 5 is logged and
        // dropped. When any element was not already a UserPointer, the converted list is made
        // unmodifiable and stored back, so the next call returns it without converting again.
        HashMap<String, Object> destination = destinationMapForKey("with");
        Object list = destination.get("with");
        List<UserPointer> rv = null;

        // A missing value or a value that is not a List yields null.
        if (list != null && list instanceof List) {
            boolean replaced = false;
            rv = new ArrayList<UserPointer>(((List<?>)list).size());
            for (Object obj : (List<?>) list) {
                // Elements that are already UserPointer are copied over as they are, raw maps are
                // converted, and elements that fail conversion are dropped.
                if (!(obj instanceof UserPointer)) {
                    replaced = true;

                    if (rv == null) {
                        rv = new ArrayList<UserPointer>(((List<?>)list).size());
                    }

                    try {
                        if (obj instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>) obj;
                            UserPointer userPointer = new UserPointer((String)map.get("id"), (String)map.get("name"));
                            rv.add(userPointer);
                        } else {
                            Log.e(LOG_TAG, "Could not convert object \"" + obj + "\" to UserPointer!");
                        }
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not convert object \"" + obj + "\" to UserPointer!", t);
                    }
                } else {
                    rv.add((UserPointer) obj);
                }
            }

            // When every element was already a UserPointer, the stored list itself is returned,
            // not the copy built in the loop.
            if (replaced) {
                rv = Collections.unmodifiableList(rv);
                destination.put("with", rv);
            } else {
                rv = (List<UserPointer>) list;
            }
        } else {
            rv = null;
        }

        return rv;
    }

    /**
     * Gets the place of this check-in, converting a raw map into a {@link Place}.
     *
     * @return the place
     */
    @Override
    public Place getPlace() {
        // Returns a stored Place as is; a raw map is turned into a Place from its "name" and its
        // "location" map's longitude and latitude. The converted Place replaces the map in
        // storage, so later calls skip the conversion. If either coordinate is missing, null is
        // returned and the map is left in place.
        HashMap<String, Object> destination = destinationMapForKey("place");
        Object place = destination.get("place");
        Place rv = null;

        if (place != null) {
            if (place instanceof Place) {
                rv = (Place) place;
            } else {
                if (place instanceof Map) {
                    try {
                        Map<String, Object> map = (Map<String, Object>) place;

                        String name = (String)map.get("name");

                        // A missing "location" entry makes the next line throw; the catch below
                        // logs that and null is returned.
                        Map<String, Number> locationMap = (Map<String, Number>)map.get("location");
                        Number longitude = locationMap.get("longitude");
                        Number latitude = locationMap.get("latitude");

                        if (longitude != null && latitude != null) {
                            com.tellalio.android.argus.api.model.Location location =
                                    new com.tellalio.android.argus.api.model.Location(longitude.doubleValue(), latitude.doubleValue());

                            rv = new Place(name, location);

                            //put it back
                            destination.put("place", rv);
                        }
                    } catch (Throwable e) {
                        Log.e(LOG_TAG, "Could not convert Map into Place object!", e);
                    }
                }
            }
        }

        return rv;
    }

    // JSON view of the deleted flag: it returns TRUE only for deleted check-ins and null
    // otherwise, never FALSE.
    @JsonProperty("deleted")
    protected Boolean jsonIsDeleted() {
        return isDeleted() ? Boolean.TRUE : null;
    }

    /**
     * Checks if is deleted.
     *
     * @return true, if is deleted
     */
    @Override
    @JsonIgnore
    public boolean isDeleted() {
        // A missing "deleted" key counts as not deleted.
        Boolean object = (Boolean) mPrimaryValues.get("deleted");

        return object != null ? object : false;
    }

    // Picks the map that owns a key: database columns go to the primary map, and all other keys go
    // to the secondary map after pending raw values are loaded. The live map is returned, so
    // writes through it change this check-in.
    @NonNull
    protected final HashMap<String, Object> destinationMapForKey(@NonNull String key) {
        HashMap<String, Object> destination;

        if (CheckInsDatabaseHelper.DATABASE_PROPERTIES_TYPES_MAP.containsKey(key))
            destination = mPrimaryValues;
        else {
            loadSecondaryValuesIfNeeded();

            destination = mSecondaryValues;
        }

        return destination;
    }

    // Decodes the raw blob with SerializationUtils and merges it into the secondary map. An empty
    // map is simply replaced to avoid a copy; otherwise putAll lets blob values overwrite existing
    // keys. The raw fields are cleared only after a successful merge, so a failed decode is
    // logged, keeps the blob, and is tried again on the next call.
    protected void loadSecondaryValuesIfNeeded() {
        byte[] mRawSecondaryValues = this.mRawSecondaryValues;

        try {
            if (mRawSecondaryValues != null) {
                HashMap<String, Object> secondaryData = (HashMap<String, Object>) SerializationUtils.deserialize(this.mRawSecondaryValues);
                if (mSecondaryValues.size() == 0)
                    mSecondaryValues = secondaryData;
                else
                    mSecondaryValues.putAll(secondaryData);
                this.mRawSecondaryValues = null;
                mRawSecondaryValuesFieldNames = null;
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not read object!", t);
        }
    }

    // Equality and hashCode use only the primary map, so two check-ins that differ only in
    // secondary values count as equal.
    @Override
    public boolean equals(Object object) {
        boolean found;

        if (!(object instanceof CheckIn)) {
            found = false;
        } else {
            CheckIn o = (CheckIn) object;

            found = mPrimaryValues.equals(o.mPrimaryValues);
        }

        return found;
    }

    @Override
    public int hashCode() {
        return mPrimaryValues.hashCode();
    }

    // True as soon as any named property is present; with no arguments it returns false.
    @Override
    public boolean containsProperty(String ... properties) {
        boolean found = false;

        for (String property : properties) {
            if (containsProperty(property)) {
                found = true;

                break;
            }
        }

        return found;
    }

    // Column keys are checked in the primary map only. Other keys are checked in the loaded
    // secondary map and also in the unloaded field-name set, so the answer needs no decoding.
    // Example: raw names {"heartRate"} with an empty secondary map give true for "heartRate"
    // without loading.
    private boolean containsProperty(String property) {

        return CheckInsDatabaseHelper.DATABASE_PROPERTIES_TYPES_MAP.containsKey(property) ? mPrimaryValues.containsKey(property)
                : mSecondaryValues.containsKey(property) || (mRawSecondaryValuesFieldNames != null && mRawSecondaryValuesFieldNames.contains(property));

    }

    // Matches the stored subtype against each argument case-insensitively through TextUtils and
    // stops at the first match.
    @Override
    public boolean isSubtypeOf(String ... subtypes) {
        boolean found = false;

        for (String subtype : subtypes) {
            if (TextUtils.stringEqualsIgnoreCase(subtype, getSubtype())) {
                found = true;

                break;
            }
        }

        return found;
    }

    // Same first-match, case-insensitive test as isSubtypeOf, applied to the type.
    @Override
    public boolean isTypeOf(String ... types) {
        boolean found = false;

        for (String type : types) {
            if (TextUtils.stringEqualsIgnoreCase(type, getType())) {
                found = true;

                break;
            }
        }

        return found;
    }

    // May trigger the lazy load when the key is not a database column.
    @Override
    public Object getProperty(String property) {
        return destinationMapForKey(property).get(property);
    }

    // Each getPropertyAs method finds the value through destinationMapForKey and converts it with
    // the ValueConverter registered for the target type, then casts the result.
    @Override
    public String getPropertyAsString(String property) {
        Object value = destinationMapForKey(property).get(property);
        return (String) ValueConverter.valueConverterForType(String.class).convert(value);
    }

    @Override
    public Number getPropertyAsNumber(String property) {
        Object value = destinationMapForKey(property).get(property);

        return (Number) ValueConverter.valueConverterForType(Number.class).convert(value);
    }

    @Override
    public Long getPropertyAsLong(String property) {
        Object value = destinationMapForKey(property).get(property);

        return (Long) ValueConverter.valueConverterForType(Long.class).convert(value);
    }

    @Override
    public Integer getPropertyAsInteger(String property) {
        Object value = destinationMapForKey(property).get(property);

        return (Integer) ValueConverter.valueConverterForType(Integer.class).convert(value);
    }

    @Override
    public Short getPropertyAsShort(String property) {
        Object value = destinationMapForKey(property).get(property);

        return (Short) ValueConverter.valueConverterForType(Short.class).convert(value);
    }

    @Override
    public Byte getPropertyAsByte(String property) {
        Object value = destinationMapForKey(property).get(property);

        return (Byte) ValueConverter.valueConverterForType(Byte.class).convert(value);
    }

    @Override
    public Double getPropertyAsDouble(String property) {
        Object value = destinationMapForKey(property).get(property);

        return (Double) ValueConverter.valueConverterForType(Double.class).convert(value);
    }

    @Override
    public Float getPropertyAsFloat(String property) {
        Object value = destinationMapForKey(property).get(property);

        return (Float) ValueConverter.valueConverterForType(Float.class).convert(value);
    }

    @Override
    public Boolean getPropertyAsBoolean(String property) {
        Object value = destinationMapForKey(property).get(property);

        return (Boolean) ValueConverter.valueConverterForType(Boolean.class).convert(value);
    }

    @Override
    public byte[] getPropertyAsByteArray(String property) {
        Object value = destinationMapForKey(property).get(property);

        return (byte[]) ValueConverter.valueConverterForType(byte[].class).convert(value);
    }

    // Returns the stored list itself, not a copy, with no element type check, so T is unchecked. A
    // non-list value is logged and gives null.
    @Override
    public <T> List<T> getPropertyAsList(String property) {
        @SuppressWarnings("UnnecessaryLocalVariable") List list = null;
        Object value = destinationMapForKey(property).get(property);
        if (value != null) {
            if (value instanceof List) {
                //noinspection unchecked
                list = (List) value;
            } else {
                Log.e(LOG_TAG, "Cannot cast value for " + property + " to a List<Map<String, Object>>: " + value);
            }
        }

        return list;
    }

    // Returns the stored map itself; a value that is not a Map is logged and gives null.
    @Override
    public Map<String, Object> getPropertyAsMap(String property) {
        Map map = null;
        Object value = destinationMapForKey(property).get(property);

        if (value != null) {
            if (value instanceof Map) {
                map = (Map<String, Object>) value;
            } else {
                Log.e(LOG_TAG, "Cannot cast value for " + property + " to a Map<String, Object>: " + value);
            }
        }

        return map;
    }

    @Override
    @JsonIgnore
    public int describeContents() {
        return 0;
    }

    // Writes the primary map and the current secondary map as Smile bytes, then the raw blob and
    // field names untouched, in the order the Parcel constructor reads them. No lazy load happens,
    // so loaded and still-raw secondary values both survive. A failed encode writes a null slot,
    // which keeps later entries at their positions.
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ObjectMapper smileObjectMapper = ObjectMapperProvider.getSharedSmileInstance();
        byte[] primaryValues = null;
        byte[] secondaryValues = null;

        try {
            primaryValues = smileObjectMapper.writeValueAsBytes(mPrimaryValues);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not serialize primary values!", t);
        }

        try {
            secondaryValues = smileObjectMapper.writeValueAsBytes(mSecondaryValues);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not serialize secondary values!", t);
        }

        ParcelHelper.writeNullable(parcel, primaryValues);
        ParcelHelper.writeNullable(parcel, secondaryValues);

        ParcelHelper.writeNullable(parcel, mRawSecondaryValues);
        ParcelHelper.writeStringSet(parcel, mRawSecondaryValuesFieldNames);
    }

    /**
     * Creates the content values.
     *
     * @return the content values
     */
    @NonNull
    @JsonIgnore
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        Set<String> primaryKeys = mPrimaryValues.keySet();

        for (String key : primaryKeys) {
            @SuppressWarnings("unchecked") Class<?> type = CheckInsDatabaseHelper.DATABASE_PROPERTIES_TYPES_MAP.get(key);
            //noinspection ConstantConditions
            Assert.assertTrue("Sanity check of columns names failed!", type != null);

            // Tags are joined back into the single string column that the cursor constructor
            // splits.
            if ("tags".equals(key)) {
                List<String> tags = getTags();
                String value = CheckInsDatabase.joinStringListIntoSingleEntity(tags);
                ValueConverter.valueConverterForType(String.class).setIntoContentValues(cv, key, value);
            } else if ("__supplementary_data".equals(key)) {
                Log.w(LOG_TAG, "Primary values did contain \"__supplementary_data\" key!");
            } else {
                ValueConverter.valueConverterForType(type).setIntoContentValues(cv, key, mPrimaryValues.get(key));
            }
        }

        // With loaded secondary values, any pending blob is merged first so the serialized map
        // holds both old and new entries; the field-name column is rebuilt from the merged keys.
        if (mSecondaryValues.size() > 0) {
            loadSecondaryValuesIfNeeded();

            try {
                byte[] list = SerializationUtils.serialize(mSecondaryValues);
                cv.put("__supplementary_data", list);

                Set<String> keySet = mSecondaryValues.keySet();
                String value = CheckInsDatabase.joinStringSetIntoSingleEntity(keySet);
                cv.put("__supplementary_field_names", value);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not serialize secondary data!", t);
            }
        } else if (mRawSecondaryValues != null) {
            cv.put("__supplementary_data", mRawSecondaryValues);
            String value = CheckInsDatabase.joinStringSetIntoSingleEntity(mRawSecondaryValuesFieldNames);
            cv.put("__supplementary_field_names", value);
        } else {
            cv.putNull("__supplementary_data");
            cv.putNull("__supplementary_field_names");
        }

        return cv;
    }

    // Converts the millisecond timestamp into a day count in the check-in's own time zone, as
    // worked out by DateUtils.
    @Override
    @JsonIgnore
    public long countTimestampInDays() {
        long timestamp = getTimeStamp();
        DateTimeZone dateTimeZone = countDateTimeZone();

        return DateUtils.countTimestampInDaysFromTimestampInMilliseconds(timestamp, dateTimeZone);
    }

    @Override
    @JsonIgnore
    public DateTimeZone countDateTimeZone() {
        // The zone is worked out from the timezone offset on the first call and reused after that.
        if (mCountedDateTimeZone == null) {
            mCountedDateTimeZone = DateUtils.countDateTimeZoneFromOffset(getTimeZone());
        }

        return mCountedDateTimeZone;
    }

    @Override
    @JsonIgnore
    public Map<String, Object> getPrimaryValues() {
        // Unmodifiable view over the live map: callers can't change it, but they do see later
        // changes.
        return Collections.unmodifiableMap(mPrimaryValues);
    }

    @Override
    @JsonIgnore
    public Map<String, Object> getSecondaryValues() {
        // Loads first so the view includes values that were only in the raw blob.
        loadSecondaryValuesIfNeeded();

        return Collections.unmodifiableMap(mSecondaryValues);
    }

    @Override
    @JsonIgnore
    public Set<String> propertiesList() {
        // Loads first so keys held only in the raw blob are included; the result is a new set, so
        // a key present in both maps appears once.
        loadSecondaryValuesIfNeeded();

        Set<String> primaryProperties = mPrimaryValues.keySet();
        Set<String> secondaryProperties = mSecondaryValues.keySet();
        int size = primaryProperties.size() + secondaryProperties.size();
        Set<String> keys = new HashSet<String>(size);

        keys.addAll(primaryProperties);
        keys.addAll(secondaryProperties);

        return keys;
    }

    @Override
    public String toString() {
        // Loads first so every secondary value is printed. Entries come from the primary map, then
        // the secondary map; the separator becomes ", " after the first entry, e.g. CheckIn{id=a,
        // type=b}.
        loadSecondaryValuesIfNeeded();

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("CheckIn{");

        String separator = "";
        for (Map<String, Object> map : new Map[] { mPrimaryValues, mSecondaryValues }) {
            if (map != null) {
                for (Map.Entry<String, Object> entries : map.entrySet()) {
                    stringBuilder.append(separator);
                    stringBuilder.append(entries.getKey()).append("=").append(entries.getValue());

                    separator = ", ";
                }
            }
        }

        stringBuilder.append('}');

        return stringBuilder.toString();
    }
}
