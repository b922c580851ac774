/*
 * Represents one exercise entry of a workout, stored in fitness_workout_exercises and linked to
 * its workout through workout_uuid. Loading reads a row with toObject, parses
 * workout_exercise_json into a map with a shared Jackson mapper, then resolves the referenced
 * exercise: a custom exercise record when exercise_type is "custom", otherwise a search exercise
 * record looked up by numeric id. The map's "params" and "param_order" entries drive display:
 * setDefaultWorkoutExerciseParams fills them from the exercise's parameter details and getParams
 * renders them as text. Writes serialize the map back to JSON in getContentValues.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.workoutplan.data.BaseDataEntity;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
* This class is an entity for table fitness_workout_exercises
*/
public class DataFitnessWorkoutExercise extends BaseDataEntity {


    private final static String TAG = DataFitnessWorkoutExercise.class.getSimpleName();

    public Date createdOn;
    public Date deletedOn;
    public String exerciseId;
    private  String exerciseName;
    public String hname;
    public String serverId;
    public Integer sortOrder;
    public String type;
    public Date updatedOn;
    public String uuid;
    /**
     * Holds the owning workout object; getWorkoutExercisesOnWorkout sets it, and the uuid
     * constructor leaves it null.
     */
    public DataFitnessWorkout workoutCategory;
    /**
     * The parsed workout_exercise_json, with "params" (name to value) and "param_order"
     * (comma-separated names). It is null when the stored JSON could not be parsed.
     */
    public HashMap<String,Object> workoutExercise;
    public String workoutUuid;
    public Integer workout_subcategory_Id;
    public Integer workoutExerciseId = -1;
    public Boolean dirty = false;
    public String exerciseType = "";
    public DataFitnessExercise exercise;

    public DataFitnessWorkoutExercise() {

    }

    /**
     * One raw HashMap type token is reused for every JSON parse.
     */
    private static final TypeReference<HashMap> HASH_MAP_TYPE_REFERENCE = new TypeReference<HashMap>() {};

    public DataFitnessWorkoutExercise(String uid,Database DB){
        String sql = "SELECT workout_exercise_id,uuid,workout_uuid,type,exercise_id,exercise_type,sort_order,h_name,workout_exercise_json,server_id,created_on,updated_on,deleted_on from  fitness_workout_exercises  where uuid =?";
        Cursor c = null;
        try {
            c =  DB.getReadableDatabase().rawQuery(sql,new String[]{uid});
            if(c.getCount() > 0){
                c.moveToFirst();
                toObject(c,this);
                // exerciseType is never null here, because toObject replaces null with "".
                if(exerciseType.equalsIgnoreCase("custom")){ // Is a custom exercise
                    exercise = new DataFitnessCustomExercises(exerciseId,DB);
                }
                else{
                    // An empty exerciseId becomes -1. A non-numeric id makes parseInt throw, which
                    // the catch below logs, leaving exercise null.
                    exercise = new DataFitnessSearchExercises(DB, Integer.parseInt(exerciseId.length() < 1 ? "-1" : exerciseId));
                }
            }
        }
        catch (Exception exception){
            Log.e(TAG, "Exception while selecting DataFitnessWorkoutExcerices: ", exception);
        }
        finally{
            if(c != null)c.close();
        }
    }

    @Override
    public void setPrimaryKey(Integer pk) {
        workoutExerciseId = pk;
    }

    @Override
    public void setUUID(String UUID) {
        uuid = UUID;
    }

    public ArrayList<DataFitnessWorkoutExercise> getWorkoutExercisesOnWorkout(DataFitnessWorkout workout,Database DB){
        // Returns only entries whose deleted_on is 0, in sort_order order.
        String sql = "SELECT workout_exercise_id,uuid,workout_uuid,type,exercise_id,exercise_type,sort_order,h_name,workout_exercise_json,server_id,created_on,updated_on,deleted_on from  fitness_workout_exercises  where deleted_on=0 and workout_uuid=? order by sort_order";
        Cursor c = null;
        ArrayList<DataFitnessWorkoutExercise> returnValue = new ArrayList<DataFitnessWorkoutExercise>();
        try {
            c =   DB.getReadableDatabase().rawQuery(sql,new String[]{workout.uuid});
            while(c.moveToNext()){
                DataFitnessWorkoutExercise log = new DataFitnessWorkoutExercise();
                toObject(c,log);
                if(log.exerciseType.equalsIgnoreCase("custom")){ // Is a custom exercise
                    log.exercise = new DataFitnessCustomExercises(log.exerciseId,DB);
                }
                else{
                    log.exercise = new DataFitnessSearchExercises(DB, Integer.parseInt(log.exerciseId.length() < 1 ? "-1" : log.exerciseId));
                }

                // Every returned entry shares the same workout instance that the caller passed in.
                log.workoutCategory = workout;
                returnValue.add(log);
            }
            // On success the full list is returned here; after an error, the return below gives
            // the entries built before it.
            return returnValue;
        }
        catch (Exception exception){
            Log.e(TAG, "Exception while get workout exercises: ", exception);
        }
        finally{
            if(c != null)c.close();
        }
        return  returnValue;
    }

    public void toObject(Cursor c, DataFitnessWorkoutExercise object){
        if(cIndex(c, "workout_exercise_id")  > -1) object.workoutExerciseId = c.getInt(cIndex(c,"workout_exercise_id"));
        object.uuid = c.getString(cIndex(c,"uuid"));
        object.workoutUuid = c.getString(cIndex(c,"workout_uuid"));
        object.type = c.getString(cIndex(c,"type"));
        object.exerciseId = c.getString(cIndex(c,"exercise_id"));
        object.exerciseType = c.getString(cIndex(c,"exercise_type"));
        object.sortOrder = c.getInt(cIndex(c,"sort_order"));
        object.hname = c.getString(cIndex(c,"h_name"));
        try{
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
            // Malformed JSON raises an IOException, which leaves the map null. Other exceptions
            // are not caught here and reach the caller's handler.
            object.workoutExercise = objectMapper.readValue(c.getString(cIndex(c,"workout_exercise_json")),HASH_MAP_TYPE_REFERENCE);

        }
        catch (IOException exception){
            object.workoutExercise = null;
        }

        object.serverId = c.getString(cIndex(c,"server_id"));
        object.createdOn = new Date(c.getLong(cIndex(c, "created_on")));
        object.updatedOn = new Date(c.getLong(cIndex(c, "updated_on")));
        if (c.getLong(cIndex(c, "deleted_on")) <= 0) {
            object.deletedOn = null;
        } else {
            object.deletedOn = new Date(c.getLong(cIndex(c, "deleted_on")));
        }

        if (object.serverId == null) {  object.serverId = ""; }
        if (object.exerciseType == null) {  object.exerciseType = ""; }
        if (object.type == null) {  object.type = ""; }
        // A NULL exercise id becomes "-1" so that the numeric lookup in the loaders still gets a
        // parseable number.
        if (object.exerciseId == null) {  object.exerciseId = "-1"; }

    }

    @Override
    public int cIndex(Cursor c, String column) {
        return c.getColumnIndex(column);
    }

    @Override
    public int insert(Database DB) {
        int insertedId = -1;
        try {

            workoutExerciseId = (int) DB.getWritableDatabase().insert("fitness_workout_exercises", null, getContentValues(false));
            insertedId = workoutExerciseId;
        }catch (Exception e){

        }
        return insertedId;
    }

    @Override
    public boolean update(Database DB) {
        boolean success = true;
        try {
            // The row is matched on workoutExerciseId, and serverId is written as it is, without
            // the stored-value lookup that DataFitnessWorkout.update performs.
            DB.getWritableDatabase().update("fitness_workout_exercises", getContentValues(true), "workout_exercise_id=?", new String[]{workoutExerciseId.toString()});
        }catch (Exception e){
            success = false;
        }
        return success;
    }

    public ContentValues getContentValues(boolean isUpdating){
        ContentValues cp = new ContentValues();
        cp.put("workout_uuid",workoutUuid);
        cp.put("exercise_id",exerciseId);
        try
        {
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
            // If serialization throws, the row gets "{}" instead, so the stored JSON stays
            // parseable.
            cp.put("workout_exercise_json", objectMapper.writeValueAsString(workoutExercise));
        }
        catch (Exception e) {
            cp.put("workout_exercise_json", "{}");
        }
        cp.put("exercise_type",exerciseType);
        cp.put("type",type);
        cp.put("h_name",hname);
        cp.put("server_id",serverId);
        cp.put("uuid",uuid);
        cp.put("sort_order",sortOrder);
        // updatedOn and createdOn must be set; a null makes getTime throw, which insert and update
        // turn into -1 or false.
        cp.put("updated_on",updatedOn.getTime());
        if(deletedOn != null){
            cp.put("deleted_on",deletedOn.getTime());
        }else{
            cp.put("deleted_on",0);
        }

        cp.put("created_on",createdOn.getTime());
        return cp;
    }

    public String getFormatedText(String value){
        // Maps null to "" and returns any other value unchanged.
        if(value == null){ value  = "";}
        return value;
    }

    /**
     * Builds "value name" pairs joined by commas, in param_order when present and otherwise in the
     * params key order. Empty values count as "-", and "-" entries are skipped. Example: params
     * sets "3", duration "10", rest "" with order "sets,duration,rest" gives "3 sets,10min
     * duration", provided the singular check does not fire for 3. Any error returns "", including
     * an ordered name that is missing from params or a non-string value.
     */
    public String getParams(){

        try{
            if(workoutExercise.size() > 0){
                if(workoutExercise.containsKey("params")){
                    HashMap<String,String> params = (HashMap<String,String>)workoutExercise.get("params");
                    ArrayList<String> order = new ArrayList<String>();
                    Iterator myIter =  params.keySet().iterator();
                    while (myIter.hasNext()) {
                        order.add((String)myIter.next());
                    }
                    // A HashMap's key order is unspecified, so the stored param_order, when
                    // present, replaces the key-set order.
                    if(workoutExercise.containsKey("param_order")){

                        String paramOrder = (String)workoutExercise.get("param_order");
                        order = new ArrayList<String>(Arrays.asList(paramOrder.split(",")));
                    }
                    String value;
                    String pp;
                    String result = "";
                    for (String paramName: order) {
                        if(params.get(paramName).length() < 1){
                            value = "-";
                        }
                        else{
                            value = params.get(paramName);

                        }
                        pp = paramName;
                        if(!value.equalsIgnoreCase("-")) {
                            // When tryParseInt of the value with "s" removed gives 1 and the name
                            // ends in "s", the trailing s is dropped, turning "laps" into "lap".
                            if (WorkoutPlansManager.getInstance().tryParseInt(value.replace("s", "")) == 1 && pp.endsWith("s")) { // Singular
                                pp = pp.substring(0, pp.length()-1);
                            }
                            if (pp.equalsIgnoreCase("duration")) {
                                value = value + "min";
                            }
                            // Each pair is prefixed with a comma, and the leading comma is cut off
                            // after the loop; an empty result stays "".
                            result = String.format("%s,%s %s",result,value,pp);
                        }
                    }

                    if(result.length() > 1)result = result.substring(1);

                    return result;

                }
                else {
                    return "";
                }
            }else{
                return "";
            }
        }
        catch(Exception e){
            return "";
        }
    }

    /**
     * exercise and its paramDetails must be set, or this throws. The new map replaces
     * workoutExercise entirely and drops any other keys. Every value is "-", so getParams renders
     * "" until values are filled in.
     */
    public void setDefaultWorkoutExerciseParams(){
        HashMap<String,String> params = new HashMap<String,String>();
        StringBuilder param_order = new StringBuilder();
        params.put("sets","-");
        param_order.append("sets");
        // sets always comes first and rest last, with each recognised detail added between them in
        // paramDetails order under a lowercase key; unrecognised names are ignored. Example:
        // details Reps and Duration give param_order "sets,reps,duration,rest".
        for (DataParamDetail pd : exercise.paramDetails) {
            if(pd.paramName.equalsIgnoreCase("reps")){
                params.put("reps","-");
                param_order.append(",reps");
            }
            else if(pd.paramName.equalsIgnoreCase("duration")){
                params.put("duration","-");
                param_order.append(",duration");
            }
            else if(pd.paramName.equalsIgnoreCase("incline")){
                params.put("incline","-");
                param_order.append(",incline");
            }
            else if(pd.paramName.equalsIgnoreCase("jumps")){
                params.put("jumps","-");
                param_order.append(",jumps");
            }
            else if(pd.paramName.equalsIgnoreCase("laps")){
                params.put("laps","-");
                param_order.append(",laps");
            }
            else if(pd.paramName.equalsIgnoreCase("resistance")){
                params.put("resistance","-");
                param_order.append(",resistance");
            }
            else if(pd.paramName.equalsIgnoreCase("steps")){
                params.put("steps","-");
                param_order.append(",steps");
            }
        }
        params.put("rest","-");
        param_order.append(",rest");
        workoutExercise = new HashMap<String, Object>();
        workoutExercise.put("param_order",param_order.toString());
        workoutExercise.put("params",params);
    }

}
