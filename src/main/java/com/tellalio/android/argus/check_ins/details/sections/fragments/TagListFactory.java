/*
 * Keeps, for each check-in type string, the predefined tags offered for that type, and formats tag
 * lists as text. One instance is created lazily by getInstance, and its constructor fills the map
 * once. getTagsByType returns the stored list object itself, so every caller shares the same lists
 * and TagElement objects, including any selected state set on them. The food entries and the
 * custom-tag entry read strings through ApplicationContextProvider, so that context must be
 * available on the first getInstance call.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagListFactory {
  /**
   * Created on the first getInstance call and reused for later calls.
   */
  private static TagListFactory instance = null;

  /**
   * Keys are the type strings that TagFragment passes from getType(): "a1c", "bloodpressure",
   * "medicine", "glucose", "food", "heartrate", "sleepreport", "weight" and "status".
   */
  private Map<String, ArrayList<TagElement>> typeToTagsList = new HashMap<>();

  public static TagListFactory getInstance() {
    if (instance == null) {
      instance = new TagListFactory();
    }
    return instance;
  }

  /**
   * Each add method puts under its own key, so their order does not affect the result. Several of
   * them call getString, which needs the application context.
   */
  private TagListFactory() {
    addFoodTags();
    addHeartRateTags();
    addSleepTimeTags();
    addStatusUpdateTags();
    addBodyWeightTags();
    addGlucoseTags();
    addMedicineTags();
    addBloodPressureTags();
    addA1cTags();
  }

  private void addA1cTags() {
    ArrayList<TagElement> list = new ArrayList<>();
    // Unlike the blood pressure, medicine and glucose lists, the a1c list has only these three
    // entries.
    list.add(new TagElement("Home Test", "Home", "homeTest"));
    list.add(new TagElement("Lab Test", "probes", "labTest"));
    // This "Other" uses "argus-L-tags" as its second argument, while the "Other" entries in the
    // next three lists use "CUSTOM_TAG".
    list.add(new TagElement("Other", "argus-L-tags", "other"));

    typeToTagsList.put("a1c", list);
  }

  private void addBloodPressureTags() {
    // The blood pressure, medicine and glucose lists hold the same thirteen entries, but each
    // builds its own ArrayList and TagElement objects, so a change to an element in one list does
    // not reach the others.
    ArrayList<TagElement> list = new ArrayList<>();
    list.add(new TagElement("Out of Bed", "argus-bed", "outOfBed"));
    list.add(new TagElement("Before Breakfast", "argus-before-breakfast", "beforeBreakfast"));
    list.add(new TagElement("After Breakfast", "argus-after-breakfast", "afterBreakfast"));
    list.add(new TagElement("Before Lunch", "argus-before-lunch", "beforeLunch"));
    list.add(new TagElement("After Lunch", "argus-after-lunch", "afterLunch"));
    list.add(new TagElement("Before Dinner", "argus-before-dinner", "beforeDinner"));
    // "Out of Bed" and "After Bed" share the second argument "argus-bed" but have different third
    // arguments; the two snack entries share "argus-snack" the same way.
    list.add(new TagElement("After Bed", "argus-bed", "afterBed"));
    list.add(new TagElement("Before Snack", "argus-snack", "beforeSnack"));
    list.add(new TagElement("After Snack", "argus-snack", "afterSnack"));
    list.add(new TagElement("Before Activity", "argus-before-activity", "beforeActivity"));
    list.add(new TagElement("During Activity", "argus_activity", "duringActivity"));
    list.add(new TagElement("After Activity", "argus-after-activity", "afterActivity"));
    // This is a plain three-argument element with a fixed caption, not one built by
    // createCustomTag.
    list.add(new TagElement("Other", "CUSTOM_TAG", "other"));

    typeToTagsList.put("bloodpressure", list);
  }

  private void addMedicineTags() {
    ArrayList<TagElement> list = new ArrayList<>();
    list.add(new TagElement("Out of Bed", "argus-bed", "outOfBed"));
    list.add(new TagElement("Before Breakfast", "argus-before-breakfast", "beforeBreakfast"));
    list.add(new TagElement("After Breakfast", "argus-after-breakfast", "afterBreakfast"));
    list.add(new TagElement("Before Lunch", "argus-before-lunch", "beforeLunch"));
    list.add(new TagElement("After Lunch", "argus-after-lunch", "afterLunch"));
    list.add(new TagElement("Before Dinner", "argus-before-dinner", "beforeDinner"));
    list.add(new TagElement("After Bed", "argus-bed", "afterBed"));
    list.add(new TagElement("Before Snack", "argus-snack", "beforeSnack"));
    list.add(new TagElement("After Snack", "argus-snack", "afterSnack"));
    list.add(new TagElement("Before Activity", "argus-before-activity", "beforeActivity"));
    list.add(new TagElement("During Activity", "argus_activity", "duringActivity"));
    list.add(new TagElement("After Activity", "argus-after-activity", "afterActivity"));
    list.add(new TagElement("Other", "CUSTOM_TAG", "other"));

    typeToTagsList.put("medicine", list);
  }

  private void addGlucoseTags() {
    ArrayList<TagElement> list = new ArrayList<>();
    list.add(new TagElement("Out of Bed", "argus-bed", "outOfBed"));
    list.add(new TagElement("Before Breakfast", "argus-before-breakfast", "beforeBreakfast"));
    list.add(new TagElement("After Breakfast", "argus-after-breakfast", "afterBreakfast"));
    list.add(new TagElement("Before Lunch", "argus-before-lunch", "beforeLunch"));
    list.add(new TagElement("After Lunch", "argus-after-lunch", "afterLunch"));
    list.add(new TagElement("Before Dinner", "argus-before-dinner", "beforeDinner"));
    list.add(new TagElement("After Bed", "argus-bed", "afterBed"));
    list.add(new TagElement("Before Snack", "argus-snack", "beforeSnack"));
    list.add(new TagElement("After Snack", "argus-snack", "afterSnack"));
    list.add(new TagElement("Before Activity", "argus-before-activity", "beforeActivity"));
    list.add(new TagElement("During Activity", "argus_activity", "duringActivity"));
    list.add(new TagElement("After Activity", "argus-after-activity", "afterActivity"));
    list.add(new TagElement("Other", "CUSTOM_TAG", "other"));

    typeToTagsList.put("glucose", list);
  }

  @Nullable
  public ArrayList<TagElement> getTagsByType(String type) {
    // Returns null for any type not in the map; "activity", for example, has no entry.
    return typeToTagsList.get(type);
  }

  private void addFoodTags() {
    ArrayList<TagElement> list = new ArrayList<>();
    // Both the caption and the third argument come from string resources, so a stored tag matches
    // in TagFragment only if it equals the resource value exactly.
    list.add(new TagElement(getString(R.string.food_tag_caption_fruits), "fruits", getString(R.string.food_server_tag_fruits)));
    list.add(new TagElement(getString(R.string.food_tag_caption_veggies), "veggies", getString(R.string.food_server_tag_veggies)));
    list.add(new TagElement(getString(R.string.food_tag_caption_grains), "grains", getString(R.string.food_server_tag_grains)));
    list.add(new TagElement(getString(R.string.food_tag_caption_protein), "protein", getString(R.string.food_server_tag_protein)));
    list.add(new TagElement(getString(R.string.food_tag_caption_oils_fats), "oils", getString(R.string.food_server_tag_oils)));
    list.add(new TagElement(getString(R.string.food_tag_caption_dairy), "dairy", getString(R.string.food_server_tag_dairy)));
    list.add(new TagElement(getString(R.string.food_tag_caption_sweets), "sweets", getString(R.string.food_server_tag_sweets)));
    // The drinks entry uses "wine" as its second argument; the other food entries reuse the word
    // from their resource name.
    list.add(new TagElement(getString(R.string.food_tag_caption_drinks), "wine", getString(R.string.food_server_tag_drinks)));
    typeToTagsList.put("food", list);
  }

  private String getString(int i) {
    // Resolves the string through the application context instead of an activity, because the
    // singleton holds no context.
    return ApplicationContextProvider.getApplicationContext().getString(i);
  }

  private void addHeartRateTags() {
    ArrayList<TagElement> list = new ArrayList<>();
    // In the heart rate, sleep and weight lists all three arguments are the same literal text.
    list.add(new TagElement("Just woke up", "Just woke up", "Just woke up"));
    list.add(new TagElement("Before bed", "Before bed", "Before bed"));
    list.add(new TagElement("Exercising", "Exercising", "Exercising"));
    list.add(new TagElement("Post workout", "Post workout", "Post workout"));
    list.add(new TagElement("Tired", "Tired", "Tired"));
    list.add(new TagElement("Resting", "Resting", "Resting"));
    list.add(new TagElement("Home", "Home", "Home"));
    list.add(new TagElement("Work", "Work", "Work"));
    list.add(new TagElement("2 min before workout", "2 min before workout", "2 min before workout"));
    list.add(new TagElement("2 min after workout", "2 min after workout", "2 min after workout"));
    // The custom entry is added last, after the fixed tags.
    list.add(createCustomTag());
    typeToTagsList.put("heartrate", list);
  }

  private void addSleepTimeTags() {
    ArrayList<TagElement> list = new ArrayList<>();
    list.add(new TagElement("Caffeine", "Caffeine", "Caffeine"));
    list.add(new TagElement("Ate late", "Ate late", "Ate late"));
    list.add(new TagElement("Worked out", "Worked out", "Worked out"));
    list.add(new TagElement("Stressful day", "Stressful day", "Stressful day"));
    list.add(new TagElement("Not my bed", "Not my bed", "Not my bed"));
    list.add(new TagElement("Alcohol", "Alcohol", "Alcohol"));
    list.add(new TagElement("Tobacco", "Tobacco", "Tobacco"));
    list.add(new TagElement("Electronics before bed", "Electronics before bed", "Electronics before bed"));
    list.add(createCustomTag());
    typeToTagsList.put("sleepreport", list);
  }

  private void addBodyWeightTags() {
    ArrayList<TagElement> list = new ArrayList<>();
    list.add(new TagElement("Just woke up", "Just woke up", "Just woke up"));
    list.add(new TagElement("Before bed", "Before bed", "Before bed"));
    list.add(new TagElement("Exercising", "Exercising", "Exercising"));
    list.add(new TagElement("Post workout", "Post workout", "Post workout"));
    list.add(new TagElement("Tired", "Tired", "Tired"));
    list.add(new TagElement("Resting", "Resting", "Resting"));
    list.add(new TagElement("Home", "Home", "Home"));
    list.add(new TagElement("Work", "Work", "Work"));
    list.add(new TagElement("2 min before workout", "2 min before workout", "2 min before workout"));
    list.add(new TagElement("2 min after workout", "2 min after workout", "2 min after workout"));
    list.add(createCustomTag());
    typeToTagsList.put("weight", list);
  }

  private void addStatusUpdateTags() {
    ArrayList<TagElement> elements = new ArrayList<>();
    // The status type has no fixed tags, only the custom entry.
    elements.add(createCustomTag());
    typeToTagsList.put("status", elements);
  }

  private TagElement createCustomTag() {
    Context context = ApplicationContextProvider.getApplicationContext();
    // Uses the four-argument form with false, while refresh in TagFragment builds its
    // unmatched-tag elements with true. Each call returns a new element, so no two lists share a
    // custom entry.
    return new TagElement(context.getString(R.string.custom_tag), "CUSTOM_TAG", "CUSTOM_TAG", false);
  }

  // Joins the tags as "#tag1, #tag2"
  public static String renderTags(List<String> tags) {
    // Adds "#" and ", " around every tag, joins the pieces, then cuts the last two characters. For
    // example, ["a", "b"] gives "#a, #b, " and then "#a, #b". For an empty list, reduce produces
    // no value and blockingGet returns null.
    return Observable.fromIterable(tags)
            .map(s -> "#" + s + ", ")
            .reduce((s, s2) -> s + s2)
            .map(s -> s.substring(0, s.length() - 2))
            .blockingGet();
  }

}
