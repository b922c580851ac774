/*
 * Loads one built-in exercise by id from fitness_exercises, joined with its primary category and
 * left-joined with its video and equipment rows. The constructor runs the query, copies the first
 * row in through toObject, turns the pipe-separated params into DataParamDetail objects and parses
 * the description into steps. Nothing here writes back to the database.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.database.Cursor;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;

import java.util.ArrayList;
import java.util.Date;

public class DataFitnessSearchExercises extends DataFitnessExercise{
    private static final String TAG = DataFitnessSearchExercises.class.getSimpleName();
	public Boolean dirty;
	public Date created_on;
	public Date updated_on;
	public Date deleted_on;
	/**
	 * Package-private mirror of the primary key, kept in step by setPrimaryKey.
	 */
	Integer exerciseId;
	
    /**
     * If no row matches pKey, the object keeps its default field values and no error is logged.
     */
    public DataFitnessSearchExercises(Database DB, Integer pKey)
    {
    	 dirty=false;
    	 
    	 // The inner join on categories means an exercise with no matching category row is not
    	 // found. The left joins can give several rows for one exercise, for example one per
    	 // video, and only the first row is used.
    	 String sql="Select e.exercise_id,e.exercise_name,e.exercise_desc,e.params," +
                 "e.img as exercise_img,c.category_name,e.other_categories,e.difficulty," +
                 "c.fitness_category_id,c.img as cat_img,fv.fitness_video_id, exercise_variant,fe.fitness_equipment_id,fe.equipment_name,ifnull(e.pro,0) as pro  " +
                 "from fitness_exercises e join fitness_categories c on c.fitness_category_id=e.primary_category " +
                 " left join fitness_videos fv on fv.fitness_exercise_id=e.exercise_id left join fitness_equipment fe on fe.fitness_equipment_id=e.equipment_id where e.exercise_id=?";
                 

         Cursor c = null;
         try
         {
             c = DB.getReadableDatabase().rawQuery(sql, new String[]
             { pKey.toString() });
             
             if (c.getCount() > 0)
             {
                 c.moveToFirst();
                 // Get values
                 toObject(c, this);
                 // Get detail
                 if (params.length() > 0)
                 {
                     this.paramDetails = new ArrayList<DataParamDetail>();
                     String[] ps = params.split("\\|");
                     for (String val : ps)
                     {
                         // An empty piece, such as the middle one in "3||7", becomes id 0 instead
                         // of making parseInt throw.
                         if (val.equalsIgnoreCase(""))
                             val = "0";
                         Integer detailId = Integer.parseInt(val);
                         this.paramDetails.add(new DataParamDetail(DB, detailId));
                     }
                 }

                 // Runs only after a row was found, because it needs the name and description
                 // copied in by toObject.
                 this.steps = this.parseDescription(this.exerciseDesc, this.exerciseName);
             }
         }
         catch (Exception E)
         {
             Log.e(TAG, "Exception in DataFitnessSearchExercises constructor: ", E);

         }
         finally
         {
             if (c != null)
                 c.close();
         }
    }

    @Override
    public void setPrimaryKey(Integer pKey)
    {
        super.setPrimaryKey(pKey);
        this.exerciseId=pKey;
    }

	@Override
	public void setUUID(String UUID)
	{
		super.setUUID(UUID);
	}
	
	public void toObject(Cursor c,DataFitnessSearchExercises object){
		
		// Columns behind a cIndex guard may be missing from the cursor; the others are read
		// without a check.
		if (this.cIndex(c, "exercise_id") > -1)
			object.setPrimaryKey(c.getInt(this.cIndex(c, "exercise_id")));
		
		object.exerciseName=c.getString(this.cIndex(c, "exercise_name"));
        object.exerciseDesc=c.getString(this.cIndex(c, "exercise_desc"));
        object.params=c.getString(this.cIndex(c, "params"));
        
        // The image name is built from the exercise name, so "Push Up" gives "thumb-Push
        // Up-a.jpg".
        object.img="thumb-"+c.getString(this.cIndex(c, "exercise_name"))+"-a.jpg"; 
        
        if (this.cIndex(c, "fitness_category_id") > -1)
        object.categoryId=c.getInt(this.cIndex(c, "fitness_category_id"));
        
        if (this.cIndex(c, "category_name") > -1)
        object.primaryCategory=c.getString(this.cIndex(c, "category_name"));
        
        object.otherCategories=c.getString(this.cIndex(c, "other_categories"));
        // A null other_categories is stored as "", so callers can use string methods on it.
        if(object.otherCategories==null)object.otherCategories="";
        
        object.difficulty=c.getString(this.cIndex(c, "difficulty"));
        
        if (this.cIndex(c, "fitness_category_id") > -1)object.categoryId=c.getInt(this.cIndex(c, "fitness_category_id"));
        if (this.cIndex(c, "cat_img") > -1)object.categoryImage=c.getString(this.cIndex(c, "cat_img"));
        
        if (this.cIndex(c, "fitness_video_id") > -1)object.exerciseVideoId=c.getInt(this.cIndex(c, "fitness_video_id"));
        if (this.cIndex(c, "exercise_variant") > -1)object.exerciseVariant=c.getString(this.cIndex(c, "exercise_variant"));
        if (this.cIndex(c, "fitness_equipment_id") > -1)object.equipmentId=c.getInt(this.cIndex(c, "fitness_equipment_id"));
        if (this.cIndex(c, "equipment_name") > -1)object.equipmentName=c.getString(this.cIndex(c, "equipment_name"));
        // The query wraps pro in ifnull(..., 0), so a null reads as false and any nonzero value as
        // true.
        if (this.cIndex(c, "pro") > -1)object.pro=c.getInt(this.cIndex(c, "pro"))!=0;
        
	}
}
