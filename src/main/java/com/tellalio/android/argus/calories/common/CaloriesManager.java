/*
 * Keeps a day's food log inside a "consumedcalories" check-in, stored as a "foods" list of maps,
 * and derives nutrition totals from it. updateCheckin appends new entries and editCheckin replaces
 * or removes one by remote id. Both convert the stored maps to FoodSearchData, sum them with
 * getNutritionSummation, and write "nutrition", "foods" and "calories" back onto the check-in.
 * Unit scaling reads per-nutrient unit data from the nutritionalInfo.json asset, held in the
 * static nutritionData once a read succeeds. Other helpers read and save the calorie budget goal
 * through the user profile, format totals into labels, and show a premium upsell dialog.
 */
package com.tellalio.android.argus.calories.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.api.model.CaloriesInfoData;
import com.tellalio.android.argus.api.model.CaloriesNutritionModel;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.fragment.SearchQuickFragment;
import com.tellalio.android.argus.calories.fragment.SearchRecipeFragment;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.goals.GoalSettingFragment;
import com.tellalio.android.argus.goals.GoalsFactory;
import com.tellalio.android.argus.premium.PremiumScreenActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.facebook.appevents.AppEventsLogger;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CaloriesManager {

  private static final String LOG_TAG = CaloriesManager.class.getSimpleName();

  public static final String MEAL_TYPE_BREAKFAST = "breakfast";
  public static final String MEAL_TYPE_LUNCH = "lunch";
  public static final String MEAL_TYPE_DINNER = "dinner";
  public static final String MEAL_TYPE_SNACK = "snack";

  public static final String LOG_TYPE_MEAL_PLAN_RECIPE = "meal_plan_recipe";
  public static final String LOG_TYPE_RECIPE = "recipe";
  public static final String LOG_TYPE_FOOD = "food";
  public static final String LOG_TYPE_QUICK = "quick";
  public static final String LOG_TYPE_FOOD_NAME = "foodname";
  private static final String FOOD_TYPE = "foodname";

  public static final long DEFAULT_USER_AGE = 786240000000L;
  public static final double DEFAULT_USER_HEIGHT = 1.75d;
  public static final double DEFAULT_USER_WEIGHT = 70.0d;
  public static final String CALORIES_GOAL_ACTIVE = "calorie_goal_active";
  public static final String CALORIES_GAIN_LOSE_WEIGHT = "calorie_gain_lose_weight";
  public static final String CALORIES_PER_WEEK = "calories_per_week";
  private static final String PREF_CALORIE = "calorie_preferences";
  public static final String PREF_BUDGET_CALORIES = "budget_calorie";
  /**
   * Static cache shared by every caller, filled by readNutritionData;
   * getCaloriesNutritionDataForKey uses it when non-null and reads the asset otherwise.
   */
  static CaloriesNutritionModel nutritionData;
  /**
   * logsGroupByMealType creates one bucket per entry here, so only these four meal names collect
   * foods when grouping.
   */
  public static final String[] MEAL_ORDER = {
      MEAL_TYPE_BREAKFAST, MEAL_TYPE_LUNCH, MEAL_TYPE_DINNER, MEAL_TYPE_SNACK
  };
  public static final String SHARED_PREFERENCES_CALORIES_WEIGHT = "Calories_Weight";
  public static final Double SERVING_WEIGHT = 1.0;

  public static final int RESULT_CLOSE_ALL = 10001;

  /**
   * For each food, the serving weight comes from servingSize.servingWeight, or else from the first
   * element of servingSizes, and defaults to 1.0. The servings count comes from the entry, or else
   * from NUMBER_OF_SERVINGS. Keys that have unit data in the asset are scaled by
   * getCaloriesInfoData. Other keys are multiplied by weight and servings, so 0.2 with weight 50
   * and 2 servings adds 20. Results are added per key across all foods.
   */
  public static HashMap<String, Double> getNutritionSummation(List<FoodSearchData> data) {
    HashMap<String, Double> mapNutrition = new HashMap<>();

    for (FoodSearchData mealMap : data) {
      //summation
      if (mealMap.getNutrition() == null) {
        continue;
      }
      Double servingWeight = 1.0d;
      Double numberOfServings = CaloriesManager.NUMBER_OF_SERVINGS;

      if (mealMap.getServingSize() != null) {
        if (mealMap.getServingSize().getServingWeight() != null) {
          // An empty servingWeight string falls back to "1.0", because Double.valueOf("") would
          // throw NumberFormatException.
          servingWeight = Double.valueOf(mealMap.getServingSize().getServingWeight().length() > 0 ? mealMap.getServingSize().getServingWeight() : String.valueOf(1.0d));
        }
      } else if (mealMap.getServingSizes() != null && !mealMap.getServingSizes().isEmpty() && ((ServingSizeData) mealMap.getServingSizes().get(0)).getServingWeight() != null) {
        servingWeight = Double.valueOf(((ServingSizeData) mealMap.getServingSizes().get(0)).getServingWeight());
      }

      if (mealMap.getNumberOfServings() != null) {
        numberOfServings = mealMap.getNumberOfServings();
      }

      // Copying keeps the put below from changing the food's own nutrition map. Replacing the
      // value of an existing key is not a structural change to a HashMap, so iterating keySet
      // meanwhile does not throw.
      Map<String, Double> dNutrition = new HashMap<String, Double>(mealMap.getNutrition());

      for (String mkey : dNutrition.keySet()) {
        CaloriesInfoData dFile = getCaloriesNutritionDataForKey(mkey);
        if (dFile != null) {
          Double returnValue = getCaloriesInfoData(dFile, dNutrition, mkey, numberOfServings, servingWeight);
          // Calories are rounded per food before being added, so 120.4 plus 80.4 totals 200 rather
          // than 200.8.
          if (mkey.equalsIgnoreCase("calories")) {
            returnValue = (double) Math.round(returnValue);
          }
          dNutrition.put(mkey, returnValue);
          if (mapNutrition.get(mkey) != null) {
            Double val = mapNutrition.get(mkey);
            Double value = val + returnValue;
            mapNutrition.put(mkey, value);
          } else {
            mapNutrition.put(mkey, returnValue);
          }
        } else {
          Double val = dNutrition.get(mkey);
          if (mapNutrition.get(mkey) != null) {
            val = mapNutrition.get(mkey);
            Double value = val + (dNutrition.get(mkey) * servingWeight * numberOfServings);

            mapNutrition.put(mkey, value);
          } else {
            Double numberofserv = val * servingWeight * numberOfServings;
            mapNutrition.put(mkey, numberofserv);
          }
        }


      }
    }

    return mapNutrition;
  }

  /**
   * Multiplies the per-unit value by servings and serving weight, then scales by the unit. "g"
   * multiplies by 1000 and "mg" by 1,000,000. "%" with a drv divides by the drv and multiplies by
   * 100, so 30 against drv "60" gives 50. Any other unit leaves the product unchanged. Example:
   * 0.002 × 1 serving × weight 50 in "g" gives 0.1 × 1000 = 100.
   */
  public static Double getCaloriesInfoData(CaloriesInfoData dFile, Map<String, Double> dNutrition, String mkey, Double numberOfServings, Double servingWeight) {
    Double valuePerUnit = dNutrition.get(mkey);
    Double x = valuePerUnit * numberOfServings;
    x = x * servingWeight;
    if (dFile.getUnit().equalsIgnoreCase("g")) {
      x *= 1000;
    } else if (dFile.getUnit().equalsIgnoreCase("mg")) {
      x *= 1000000;
    } else if (dFile.getUnit().equalsIgnoreCase("%") && dFile.getDrv() != null) {
      Double dailyValue = Double.valueOf(dFile.getDrv());
      x = x / dailyValue * 100;
    }
    return x;
  }

  public static String CALORIES = "calories";

  /**
   * The key must be present, since a missing key makes get return null and doubleValue then throws
   * NullPointerException.
   */
  public static Double getCaloriesInfoData(Map<String, Number> dNutrition, String mkey) {
    return dNutrition.get(mkey).doubleValue();
  }

  /**
   * Undoes the unit scaling of the overload above: with unit "g", 100 becomes 0.1, and with "%"
   * and drv "60", 50 becomes 30.
   */
  public static Double getCaloriesInfoData(Double value, CaloriesInfoData map) {
    if (map.getUnit().equalsIgnoreCase("g")) {
      value = value / 1000;
    }
    if (map.getUnit().equalsIgnoreCase("mg")) {
      value = value / 1000000;
    } else if (map.getUnit().equalsIgnoreCase("%") && map.getDrv() != null) {
      double dailyValue = Double.valueOf(map.getDrv());
      value = (value / 100) * dailyValue;
    }
    return value;
  }

  /**
   * The lookup ignores case by scanning every key in turn. It returns null when no key matches or
   * when the asset could not be read.
   */
  static CaloriesInfoData getCaloriesNutritionDataForKey(String key) {
    Map<String, CaloriesInfoData> map = null;

    if (nutritionData == null) {
      if (readNutritionData(ApplicationContextProvider.getApplicationContext()) != null) {
        map = readNutritionData(ApplicationContextProvider.getApplicationContext()).getInfo();
      }
    } else {
      map = nutritionData.getInfo();
    }

    if (map != null) {
      for (String data : map.keySet()) {
        if (data.equalsIgnoreCase(key)) {
          return map.get(data);
        }
      }
    }
    return null;
  }

  /**
   * Parses the asset with Jackson and stores the result in nutritionData. On IOException it logs,
   * returns null and leaves the cache as it was.
   */
  public static CaloriesNutritionModel readNutritionData(Context context) {
    AssetManager mgr = context.getAssets();
    CaloriesNutritionModel result = null;
    try {
      ObjectMapper mapper = new ObjectMapper();
      InputStream inputStream = mgr.open("nutritionalInfo.json");
      result = mapper.readValue(inputStream, CaloriesNutritionModel.class);
      nutritionData = result;

    } catch (IOException e) {
      Log.e(LOG_TAG, "IOException while reading values from nutritionalInfo.json ", e);
    }
    return result;
  }

  /**
   * Null values are left out, so absent fields have no key in the stored food map at all.
   */
  private static void setObjectIfNotNull(Map<String, Object> map, String key, Object value) {
    if (value != null) {
      map.put(key, value);
    }
  }

  public static final long countTimeStampInDays(long timestamp, TimeZone timeZone) {
    return DateUtils.countTimestampInDaysFromTimestampInMilliseconds(timestamp, timeZone);
  }

  /**
   * Builds the day's check-in id from the device prefix and a day count, so the same date always
   * yields the same id on one device.
   */
  public static String checkinRemoteIdForLogDate(Date date) {
    long days = countTimeStampInDays(date.getTime(), null);
    return APIObjectUtils.getDeviceSpecificRemoteIdPrefix() + "-" + days;
  }

  /**
   * Each stored map is converted to FoodSearchData, and the entry whose "remoteid" equals the
   * log's is located. A found, non-deleted log replaces that entry, and a deleted one removes it.
   * When nothing matches, the foods list stays as it was, but totals and the timestamp are still
   * rewritten.
   */
  public static void editCheckin(CheckIn checkin, FoodSearchData log) {
    List<HashMap<String, Object>> list;
    if (checkin.containsProperty("foods")) {
      // Works on a copy of the list and writes it back to the check-in only at the end.
      list = new ArrayList<HashMap<String, Object>>((List<HashMap<String, Object>>) checkin.getProperty("foods"));
    } else {
      list = new ArrayList<HashMap<String, Object>>();
    }
    int foundIndex = -1;
    ObjectMapper mapper = new ObjectMapper();
    ArrayList<FoodSearchData> allData = new ArrayList<>();
    for (HashMap<String, Object> food : list) {

      try {
        FoodSearchData foodData = mapper.convertValue(food, FoodSearchData.class);
        allData.add(foodData);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Exception while edit check in: ", e);
        // A null placeholder keeps allData aligned index for index with list, so foundIndex
        // addresses the same entry in both. The nulls are stripped before summing.
        allData.add(null);
      }

      // indexOf compares maps by content, so it returns the first entry equal to the matched map.
      // Every stored entry needs a "remoteid", or this call throws.
      if (food.get("remoteid").equals(log.getRemoteId())) {
        foundIndex = list.indexOf(food);
      }
    }
    if (foundIndex >= 0) {
      if (log.getDeleted() == null || !log.getDeleted()) {
        HashMap<String, Object> oldLog = list.get(foundIndex);
        // The stored meal and remoteid are copied onto the log, so the edited entry keeps its meal
        // bucket and can be matched again on the next edit.
        if(oldLog.containsKey("meal")) {
          log.setMeal(oldLog.get("meal").toString());
        }
        if(oldLog.containsKey("remoteid")) {
          log.setRemoteId(oldLog.get("remoteid").toString());
        }
        allData.set(foundIndex, log);
        list.set(foundIndex, getMapFromLog(log));
      } else {
        list.remove(foundIndex);
        allData.remove(foundIndex);
      }
    }

    allData.removeAll(Collections.singleton(null));
    HashMap<String, Double> mapNutrition = getNutritionSummation(allData);


    // An empty sum removes the property instead of storing an empty map, unlike updateCheckin,
    // which always stores it.
    if (mapNutrition.size() < 1) {
      checkin.removeProperty("nutrition");
    } else {
      checkin.setProperty("nutrition", (Object) mapNutrition);
    }

    checkin.setProperty("foods", (Object) list);

    if (mapNutrition.containsKey("calories")) {
      checkin.setProperty("calories", mapNutrition.get("calories"));
    } else {
      // A missing total is stored as Integer 0 while sums are Double, so readers of "calories"
      // must accept any Number.
      checkin.setProperty("calories", Integer.valueOf(0));
    }
    // The check-in's timestamp is recomputed from its own date through
    // DateUtils.resetToCurrentTime on every edit.
    Date checkinDate = DateUtils.resetToCurrentTime(new Date(checkin.getTimeStamp()));
    checkin.setTimestamp(checkinDate.getTime());
  }

  /**
   * Entries that fail conversion are logged and skipped, so the result can be shorter than the
   * input. Index alignment is lost here, unlike in editCheckin.
   */
  public static ArrayList<FoodSearchData> getArraylistFromLog(List<HashMap<String, Object>> list) {
    ArrayList<FoodSearchData> allData = new ArrayList<>();
    ObjectMapper mapper = new ObjectMapper();
    for(HashMap<String, Object> food : list) {
      try {
        FoodSearchData foodData = mapper.convertValue(food,FoodSearchData.class);
        allData.add(foodData);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Exception while edit check in: ", e);
      }
    }
    return allData;
  }

  public static void updateCheckin(CheckIn checkin, Map<String, List<FoodSearchData>> logs) {
    updateCheckin(checkin, logs, null);
  }

  /**
   * A check-in without "foods" yields an empty list.
   */
  public static List<FoodSearchData> getFoodFromFoodCheckin(ICheckIn checkin) {
    List<HashMap<String, Object>> list;
    if (checkin.containsProperty("foods")) {
      list = new ArrayList<HashMap<String, Object>>((List<HashMap<String, Object>>) checkin.getProperty("foods"));
    } else {
      list = new ArrayList<HashMap<String, Object>>();
    }
    return getArraylistFromLog(list);
  }

  /**
   * Keeps the existing foods and appends each entry of logs under its map key as the meal. Every
   * appended entry gets a fresh remote id, the given status id, the group id and the timestamp.
   * Totals are then summed over old and new foods together, and the note is set to the formatted
   * check-in date.
   */
  public static void updateCheckin(CheckIn checkin, Map<String, List<FoodSearchData>> logs, String foodPhotoCheckinRemoteId) {
    List<HashMap<String, Object>> list;
    if (checkin.containsProperty("foods")) {
      list = new ArrayList<HashMap<String, Object>>((List<HashMap<String, Object>>) checkin.getProperty("foods"));
    } else {
      list = new ArrayList<HashMap<String, Object>>();
    }
    ArrayList<FoodSearchData> allData = getArraylistFromLog(list);


    for (String key : logs.keySet()) {

      // Lowercasing lets a key like "Breakfast" match the MEAL_ORDER names used by
      // logsGroupByMealType.
      String meal = key.toLowerCase();

      List<FoodSearchData> meals = logs.get(key);
      if(meals.size() > 0) {
        for (FoodSearchData mealData : meals) {
          HashMap<String, Object> log = getMapFromLog(mealData);
          log.put("meal", meal);
          // These puts overwrite any meal and remoteid that getMapFromLog copied, so every
          // appended entry gets a new id even if mealData already had one.
          log.put("remoteid", APIObjectUtils.generateNewRemoteId());
          log.put("statusId", foodPhotoCheckinRemoteId);
          log.put("groupRemoteId", mealData.getGroupId());
          // The input object is also changed here, so callers see the status id on their own
          // FoodSearchData.
          mealData.statusId = foodPhotoCheckinRemoteId;
          log.put("timestamp", mealData.getTimestamp());
          list.add(log);
          allData.add(mealData);
        }
      }
    }


    HashMap<String, Double> mapNutrition = getNutritionSummation(allData);
    checkin.setProperty("nutrition", (Object) mapNutrition);
    checkin.setProperty("foods", (Object) list);
    if(mapNutrition.containsKey("calories")) {
      checkin.setProperty("calories", mapNutrition.get("calories"));
    } else {
      checkin.setProperty("calories", Integer.valueOf(0));
    }
    Date checkinDate = DateUtils.resetToCurrentTime(new Date(checkin.getTimeStamp()));
    checkin.setTimestamp(checkinDate.getTime());
    checkin.setNote(DateUtils.getFormatedDateString(checkinDate, "MMM/dd/yyyy HH:mm"));
  }

  /**
   * Creates an empty food check-in whose remote id comes from the date. Foods are added afterwards
   * with updateCheckin.
   */
  public static CheckIn createCheckinForFood(Date date) {
    CheckIn chk = new CheckIn("consumedcalories");
    chk.setProperty("remoteid", checkinRemoteIdForLogDate(date));
    chk.setTimestamp(date.getTime());
    return chk;
  }

  /**
   * "parent_id" is first set from id and then overwritten by parentId when that is non-null, so it
   * falls back to the id. A missing servings count is stored as 1.
   */
  public static HashMap<String, Object> getMapFromLog(FoodSearchData mealData) {
    HashMap<String, Object> log = new HashMap<>();

    setObjectIfNotNull(log, "id", mealData.getId());
    setObjectIfNotNull(log, "parent_id", mealData.getId());
    setObjectIfNotNull(log, "parent_id", mealData.getParentId());
    setObjectIfNotNull(log, "name", mealData.getName());
    setObjectIfNotNull(log, "brand", mealData.getBrand());
    setObjectIfNotNull(log, "type", mealData.getType());
    setObjectIfNotNull(log, "important", mealData.getImportant());
    setObjectIfNotNull(log, "numberOfServings", mealData.getNumberOfServings());
    setObjectIfNotNull(log, "servingSize", mealData.getServingSize());
    if (!log.containsKey("numberOfServings")) {
      log.put("numberOfServings", 1);
    }
    setObjectIfNotNull(log, "nutrition", mealData.getNutrition());
    setObjectIfNotNull(log, "meal", mealData.getMeal());
    setObjectIfNotNull(log, "remoteid", mealData.getRemoteId());
    setObjectIfNotNull(log, "statusId", mealData.statusId);
    setObjectIfNotNull(log,"plan_id",mealData.getPlanId());
    return log;
  }

  /**
   * Every meal in MEAL_ORDER gets a bucket, even when empty. Foods with any other meal value, or
   * none, are converted but left out of every bucket, and entries that fail conversion are
   * skipped.
   */
  public static HashMap<String, CaloriesCheckInDataModel> logsGroupByMealType(CheckIn checkin) {
    HashMap<String, CaloriesCheckInDataModel> mapReturn = new HashMap<>();


    for (String meal : MEAL_ORDER) {
      CaloriesCheckInDataModel data = new CaloriesCheckInDataModel();
      data.setData(new ArrayList<FoodSearchData>());
      data.setTotalCal(0);
      mapReturn.put(meal, data);
    }

    if (checkin != null && checkin.containsProperty("foods")) {
      ArrayList<HashMap<String, Object>> foods = (ArrayList<HashMap<String, Object>>) checkin.getProperty("foods");
      ObjectMapper mapper = new ObjectMapper();
      for (HashMap<String, Object> data : foods) {
        FoodSearchData foodData = null;
        try {
          foodData = mapper.convertValue(data, FoodSearchData.class);

        } catch (Exception e) {
          Log.e(LOG_TAG, "IOexception while logsGroupByMealType ", e);
          continue;
        }
        Double cal = Double.valueOf(0);

        cal = foodData.calculateTotalCalories();

        CaloriesCheckInDataModel mapData = mapReturn.get(foodData.getMeal());
        if (mapData != null) {
          ArrayList<FoodSearchData> foodList = new ArrayList<>(mapData.getData());
          foodList.add(foodData);
          mapData.setData(foodList);
          int totalCal = mapData.getTotalCal();
          // The running total is truncated to int after each addition: 100, then +50.7 gives 150,
          // then +50.7 gives 200, not 201.4.
          mapData.setTotalCal((int) (totalCal + cal));
        }

      }
    }

    return mapReturn;
  }

  /**
   * The profile is fetched from the logged-in source and then the not-logged-in one, and the
   * consumedcalories goal is read from it. A missing profile, null value or zero yields 0, and any
   * fraction is truncated.
   */
  public static Integer getBudgetCalorie() {
    UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
    UserProfile userProfile = userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
    final Integer integer;

    if (userProfile == null) {
      integer = 0;
    } else {
      Double value = GoalsFactory.getValue(ActivityDefinitionsProvider.getInstance().getActivityForType("consumedcalories", null), userProfile);
      if (value != null && value.intValue() != 0) {
        integer = value.intValue();
      } else {
        integer = 0;
      }
    }
    return integer;
  }

  /**
   * The calorie value must be non-null because it is unboxed. The goal is saved into the profile,
   * which is then set as the logged profile.
   */
  public static void setBudgetCalorie(Integer calorie) {
    UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
    UserProfile userProfile = userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
    if (userProfile != null) {
      GoalSettingFragment.save((double) calorie.intValue(), ActivityDefinitionsProvider.getInstance().getActivityForType("consumedcalories", null), false, userProfile);
    } else {
      Log.w(LOG_TAG, "Unable to fetch user profile");
    }

    UserProfileManager.setLoggedUserProfile(userProfile);
  }

  public static String TOTAL_CALORIES = "totalCal";
  public static String TOTAL_CARBS = "totalCarbs";
  public static String PROTEIN = "protein";
  public static String TOTAL_FAT = "totalFat";
  public static String CALORIES_UNIT = "1 serving";
  public static String CALORIES_WEIGHT = "1";
  public static String SELECTED_FOOD_ID = "selectedFoodId";
  public static String ITEMS = "items";
  public static String ITEM = "item";
  public static String EDIT_MODE_KEY = "EditMode";
  public static String OPENED_FROM_GOALS_KEY = "openedFromGoals";
  public static String OPENED_FROM_IHR = "openedFromIHR";
  public static String SHOW_CHOLESTROL_VIEW = "showCholestrolView";
  public static String SHOW_SODIUM_VIEW = "showSodiumView";

  /**
   * One NumberFormat without grouping is shared, so the order matters. Calories are formatted with
   * no decimals, and the limit is raised to one decimal for the other labels. For example, 1234.6
   * shows "1235 " and carbs 12.34 show "12.3 g".
   */
  public static void formatCaloriesLabel(Map<String, Double> mealDictionary, TextView lblTotalCalories, TextView lblTotalCarbs, TextView lblTotalFats, TextView lblTotalProteins) {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);
    nf.setMaximumFractionDigits(0);

    setLabel(mealDictionary, nf, lblTotalCalories, CALORIES);
    nf.setMaximumFractionDigits(1);
    setLabel(mealDictionary, nf, lblTotalCarbs, TOTAL_CARBS);
    setLabel(mealDictionary, nf, lblTotalFats, TOTAL_FAT);
    setLabel(mealDictionary, nf, lblTotalProteins, PROTEIN);
  }

  /**
   * A missing key shows "-". Calories get a trailing space and no unit, and every other key gets "
   * g".
   */
  public static void setLabel(Map<String, Double> mealDictionary, NumberFormat nf, TextView label, String key) {
    if (mealDictionary.get(key) != null) {

      Double value = mealDictionary.get(key).doubleValue();

      if (key.equalsIgnoreCase(CALORIES)) {
        label.setText(String.format("%s ", nf.format(value)));
      } else {
        label.setText(String.format("%s g", nf.format(value)));
      }
    } else {
      label.setText("-");
    }
  }

  /**
   * Sets white hint and text colours. If the private cursor field cannot be reached by reflection,
   * the exception is logged and the default cursor stays.
   */
  public static void shohSearchViewCursor(SearchView searchView, Context context) {
    SearchView.SearchAutoComplete searchAutoComplete = ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text));
    searchAutoComplete.setHintTextColor(ContextCompat.getColor(context, android.R.color.white));
    searchAutoComplete.setTextColor(ContextCompat.getColor(context, R.color.white));
    try {
      Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
      mCursorDrawableRes.setAccessible(true);
      mCursorDrawableRes.set(searchAutoComplete, 0); //This sets the cursor resource ID to 0 or @null
    } catch (Exception e) {
      Log.e(LOG_TAG, "Exception ", e);
    }
  }

  /**
   * The negative button only cancels. The positive button logs a premium-select event, whose
   * screen parameter is set only for the quick-add and recipe fragments, and then opens the
   * premium screen with entryType.
   */
  public static void showAlertDialog(String title, String message, final Context context, final String className, final String entryType) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        }).setPositiveButton(R.string.get_premium, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            AppEventsLogger mEventsLogger = AppEventsLogger.newLogger(context);
            Bundle parameters = new Bundle();
            if (className.equalsIgnoreCase(SearchQuickFragment.class.getName())) {
              parameters.putString(MainViewGroupNew.SELECTION_SCREEN,
                  "Calories - Quick Add");
            } else if (className.equalsIgnoreCase(SearchRecipeFragment.class.getName())) {
              parameters.putString(MainViewGroupNew.SELECTION_SCREEN,
                  "Calories - Recipe");
            }
            mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT,
                parameters);
            PremiumScreenActivity.start(context, entryType);
          }
        });
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  /**
   * A mutable shared default that getNutritionSummation uses for entries without a servings count,
   * so changing it changes every later sum.
   */
  public static Double NUMBER_OF_SERVINGS = 1d;

  public static String SAVE = "save";

  /**
   * The returned Single is lazy, summing calculateTotalCalories over the list when subscribed. An
   * empty list emits the seed 0.0.
   */
  public static Single<Double> sumCalories(List<FoodSearchData> selectedFood) {
    return Observable.fromIterable(selectedFood)
        .map(foodSearchData -> foodSearchData.calculateTotalCalories())
        .reduce(0.0d, (f1, f2) -> f1 + f2);
  }

  /**
   * Reads totalCarbs from the check-in's nutrition map and scales it by the check-in's own
   * servingWeight and numberOfServings, then by 1000. For example, 0.02 × 100 × 2 = 4 becomes
   * 4000. Without a nutrition map the result is 0.
   */
  public static double getCarbsFromFoodCheckin(ICheckIn checkin) {
    double carbs = 0d;
    double totalCarbs = 0d;
    Map<String, Object> nutrition = checkin.getPropertyAsMap("nutrition");
    if (nutrition != null) {
      Object totalcarbs = nutrition.get("totalCarbs");
      if (totalcarbs != null) {
        totalCarbs = Double.parseDouble(totalcarbs.toString());
      }
      int numberOfServings = 1;
      if (checkin.getProperty("numberOfServings") != null) {
        numberOfServings = checkin.getPropertyAsInteger("numberOfServings");
      }
      Map<String, Object> serving = checkin.getPropertyAsMap("servingSize");
      double weight = 1.d;
      if (serving != null && serving.containsKey("servingWeight")) {
        weight = Double.parseDouble(serving.get("servingWeight").toString());
      }

      carbs += totalCarbs * weight * numberOfServings;
      carbs = carbs * 1000;
    }
    return carbs;
  }

  /**
   * Scales totalCarbs by 1000 without any serving adjustment, and returns 0 when the key is absent
   * or null.
   */
  public static float getCarbsFromNutrition(Map<String, Object> nutrition) {
    float carbs = 0f;
    if (nutrition != null && nutrition.containsKey("totalCarbs")) {
      Number totalCarbs = (Number) nutrition.get("totalCarbs");
      if (totalCarbs != null) {
        carbs = totalCarbs.floatValue();
      } else {
        carbs = 0f;
      }
    }
    return carbs * 1000;
  }

  /**
   * Builds a name-only entry of type "foodname" whose id and remoteId are two separately generated
   * ids. Having no nutrition map, it is skipped by getNutritionSummation.
   */
  public static FoodSearchData createFoodEntryForFakeFoodItem(String foodName){
    FoodSearchData data = new FoodSearchData();
    data.setId(APIObjectUtils.generateNewRemoteId());
    data.setRemoteId(APIObjectUtils.generateNewRemoteId());
    data.setName(foodName);
    data.setType(FOOD_TYPE);
    return data;
  }
}
