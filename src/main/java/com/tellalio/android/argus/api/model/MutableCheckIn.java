/*
 * Extends the checkin interface with setters whose JSON keys match the getters, so Jackson can
 * write into a mutable instance. Setters exist for most fields, but remoteid, type, subtype,
 * client_id, user_id and timestamp have none here. The property bag is filled through setProperty
 * overloads, one per value type, and entries are dropped with removeProperty.
 */
package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Mutable version of Interface for CheckIn.
 */
@SuppressWarnings("unused")
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface MutableCheckIn extends ICheckIn {

    @JsonProperty("id")
    void setId(String id);

    @JsonProperty("tags")
    void setTags(List<String> tags);

    @JsonProperty("with")
    void setWith(List<UserPointer> with);

    @JsonProperty("groupRemoteId")
    void setGroupRemoteId(String groupRemoteId);

    @JsonProperty("start")
    void setStart(Long start);

    @JsonProperty("place")
    void setPlace(Place place);

    @JsonProperty("end")
    void setEnd(Long end);

    /**
     * Takes a primitive float, so a null time zone cannot be passed.
     */
    @JsonProperty("timezone")
    void setTimeZone(float timeZone);

    @JsonProperty("version")
    void setVersion(int version);

    @JsonProperty("activeCalories")
    void setActiveCalories(Float activeCalories);

    @JsonProperty("basalCalories")
    void setBasalCalories(Float basalCalories);

    @JsonProperty("steps")
    void setSteps(Integer steps);

    @JsonProperty("duration")
    void setDuration(Double duration);

    @JsonProperty("activeDuration")
    void setActiveDuration(Double activeDuration);

    /**
     * Takes a primitive double, so the value cannot be cleared to null.
     */
    @JsonProperty("value")
    void setValue(double value);

    @JsonProperty("distance")
    void setDistance(Float distance);

    @JsonProperty("live")
    void setLive(Boolean live);

    @JsonProperty("met")
    void setMet(Float met);

    @JsonProperty("note")
    void setNote(String note);

    @JsonProperty("created")
    void setCreated(Long created);

    @JsonProperty("modified")
    void setModified(Long modified);

    @JsonProperty("calories")
    void setCalories(Float calories);

    @JsonProperty("weight")
    void setWeight(Float weight);

    @JsonProperty("walkCalories")
    void setWalkCalories(Float walkCalories);

    @JsonProperty("privacy")
    void setPrivacy(Integer privacy);

    /**
     * Overloads are chosen by a value's static type. A value declared as Object comes here even if
     * it is an Integer at run time.
     */
    void setProperty(String propertyName,Object propertyValue);

    void setProperty(String propertyName,Boolean propertyValue);

    void setProperty(String propertyName,Short propertyValue);

    void setProperty(String propertyName,Integer propertyValue);

    void setProperty(String propertyName, Double propertyValue);

    void setProperty(String propertyName,Float propertyValue);

    void setProperty(String propertyName,Long propertyValue);

    void setProperty(String propertyName,String propertyValue);

    void setProperty(String propertyName, Byte propertyValue);

    /**
     * Because generics are invariant, only a List<Object> matches this overload. A List<String>
     * resolves to the Object overload instead.
     */
    void setProperty(String propertyName, List<Object> propertyValue);

    void setProperty(String propertyName, Map<String, Object> propertyValue);

    void removeProperty(String propertyKey);
}
