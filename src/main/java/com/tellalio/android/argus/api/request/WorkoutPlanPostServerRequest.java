/*
 * Builds a POST request whose only HTTP parameter, "json", carries a JSON object assembled from
 * the user's workout-plan settings, and parses the server's reply into a
 * WorkoutPlanPostServerModel. The constructor stores the path and the settings object.
 * getHttpParameters rebuilds the body through initializeRequest on every call, so it reflects the
 * settings as they are at that moment. parseResponse reads the reply as a tree, runs the shared
 * error check and maps it to the model.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanPostServerModel;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.workoutplan.TPUserSettings;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WorkoutPlanPostServerRequest extends AbstractAPIRequest<WorkoutPlanPostServerModel> {

    /**
     * The path string for the API URL.
     */
    private String path;

    public WorkoutPlanPostServerRequest(@NonNull String path, String method, TPUserSettings dicSettings) {
        super(method);

        this.path = path;
        this.dicSettings = dicSettings;
    }

    /**
     * Gives you the encoded path string for the API URL
     */
    @Override
    public String getEncodedPath() {
        return path;
    }

    /**
     * Collects program id, goal, experience, UTC start and reminder timestamps, weekday indexes,
     * time zone name and offset into a map and serializes it with a fresh ObjectMapper; a
     * serialization failure is logged and yields "{}".
     */
    private String initializeRequest() {
        String returnJSON = null;

        //body is dictionary with data and its key string
        com.tellalio.android.argus.workoutplan.data.programs.DataProgram dicProgram = dicSettings.getProg();
        Date d;
        if (dicSettings.getScheduleStartDate() != null){
            // The start date falls back to the current time when the settings hold none.
            d = new Date(dicSettings.getScheduleStartDate());
        }
        else{
            d = new Date();
        }

        String sdate = DateUtils.getFormattedDateString(d,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'","UTC");

        Date reminderDate;
        if (dicSettings.getReminderTime() != null){
            reminderDate = new Date(dicSettings.getReminderTime());
        }
        else{
            // With no reminder the epoch is sent, which formats as 1970-01-01T00:00:00.000Z.
            reminderDate = new Date(0);
        }

        String sTime = DateUtils.getFormattedDateString(reminderDate,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'","UTC");
        String schedule = dicSettings.getScheduleDays();
        List<Integer> sDays = new ArrayList<>();
        // The schedule string must be non-null; each comma-separated piece is matched by
        // substring, so "MON" and "MONDAY" both give 1 (SUN is 0, SAT is 6), unmatched pieces are
        // skipped and repeated days are kept.
        String[] day = schedule.split(",");
        for (int i=0;i<day.length;i++){
            if(day[i].contains("SUN")){
                sDays.add(0);
            }
            else if(day[i].contains("MON")){
                sDays.add(1);
            }
            else if(day[i].contains("TUE")){
                sDays.add(2);
            }
            else if(day[i].contains("WED")){
                sDays.add(3);
            }
            else if(day[i].contains("THU")){
                sDays.add(4);
            }
            else if(day[i].contains("FRI")){
                sDays.add(5);
            }
            else if(day[i].contains("SAT")){
                sDays.add(6);
            }
        }

        String timezone = DateUtils.getLocalTimeZoneName();
        // Converts the zone's offset in seconds to fractional hours, e.g. -18000 s gives -5.0 and
        // 19800 s gives 5.5.
        double offsetHours = DateUtils.getTimeZoneSeconds(DateUtils.getTimeZoneValue(timezone)).intValue() / 3600.0;

        // With the default precision, %g prints six significant digits, so -5.0 becomes "-5.00000"
        // and 5.5 becomes "5.50000".
        String offset = String.format(java.util.Locale.US, "%g",offsetHours);

        HashMap<String, Object> map = new HashMap<>();
        map.put("program_id", dicProgram.getProgramId());
        // Formatting with %s turns a null goal or experience into the text "null" instead of
        // leaving the field out.
        map.put("goal",String.format("%s",dicSettings.getGoal()));
        map.put("experience", String.format("%s",dicSettings.getWorkoutExperience()));
        map.put("start_date",sdate);
        map.put("reminder_time",sTime);
        map.put("workout_days",sDays);
        map.put("timezone",DateUtils.getLocalTimeZoneName());
        map.put("offset",offset);

        try {
            ObjectMapper mapper = new ObjectMapper();
            returnJSON = mapper.writeValueAsString(map);

        }
        catch (JsonProcessingException ex) {
            Log.e(TAG,"Exception in POST REQUEST",ex );
        }

        // Guarantees the "json" parameter is never null.
        if (returnJSON == null)
            returnJSON = "{}";

        return returnJSON;
    }

    private static final String TAG = "WorkoutPlanPostServerRequest";
    private TPUserSettings dicSettings;



    /**
     * Returns the http parameters
     */
    @Override
    public Map<String, String> getHttpParameters() {
        final Map<String, String> params = new HashMap<>();
        params.put("json", initializeRequest());
        return params;
    }

    @Override
    public WorkoutPlanPostServerModel parseResponse(InputStream response) throws APIException {
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode jsonNode = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(jsonNode);

            final WorkoutPlanPostServerModel result = objectMapper.treeToValue(
                    jsonNode, WorkoutPlanPostServerModel.class);

            return result;
        } catch (IOException ioException) {
            // Read and mapping failures reach callers only as APIException.
            throw new APIException(ioException);
        }
    }
}
