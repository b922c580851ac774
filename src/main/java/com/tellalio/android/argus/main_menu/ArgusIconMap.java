/*
 * Builds one lookup from icon names to the characters that draw them in the app's icon font, so a
 * view can show an icon by setting it as text. The single instance is created when the class loads
 * and its map is filled once in the private constructor; after that the shown code only reads the
 * map through get, which returns an empty string for a name it doesn't know, so a missing icon
 * draws nothing instead of failing.
 */
package com.tellalio.android.argus.main_menu;

import java.util.HashMap;

/**
 * Maps the names of the app's icons (activity, weather, tag and control icons) to their
 * characters in the icon font named by R.string.font_path_argus_set.
 */
public class ArgusIconMap {

    /**
     * Assigned in the static initializer, so it already exists when getInstance is first called.
     */
    private static final ArgusIconMap instance;
    /**
     * Written only by the constructor; keys are case-sensitive, so "HEART" and "heartrate" are
     * separate entries.
     */
    private HashMap<String, String> icons;

    static {
        instance = new ArgusIconMap();
    }

    public static ArgusIconMap getInstance() {
        return instance;
    }

    private ArgusIconMap() {
        // Several names share one character (for example "goals" and "argus-add-challenge", or
        // "steps", "walking" and "grains"), so the map can't be inverted to recover a name from a
        // glyph.
        icons = new HashMap<>();
        // controls
        icons.put("close", "\u2715");
        icons.put("cancel", "\u2716");
        icons.put("next", "\u203a");
        icons.put("prev", "\u2039");
        icons.put("play", "\u25b6");
        icons.put("pause", "\u2016");
        icons.put("lock", "\u2302");
        icons.put("layers", "\u2261");
        icons.put("import", "\u21e9");
        icons.put("download", "\u2b07");
        icons.put("hex", "\u2b22");
        icons.put("clock", "\u231a");
        icons.put("goals", "\u2691");
        icons.put("highlights", "\u2605");
        icons.put("premium", "\u2654");
        icons.put("add-activity", "\u271a");
        icons.put("argus-add-challenge", "\u2691");
        icons.put("argus-selected2", "\u2714");
        icons.put("argus-fb-custom", "f");
        icons.put("knowledge_base", "\u2139");
        icons.put("report_bug", "\u26a0");
        icons.put("technical_suggestion", "\u270e");
        // social
        icons.put("HEART", "\u2661");
        icons.put("HEART_FILLED", "\u2665");
        icons.put("COMMENTS", "\u2709");
        icons.put("FRIENDS_ICON_NAME", "\u263a");
        icons.put("FOLLOW_ICON_NAME", "\u2795");
        icons.put("FOLLOWING_ICON_NAME", "\u2713");
        icons.put("ADD_FRIEND_ICON_NAME", "\u271a");
        icons.put("USER_CUSTOM_TAG", "\u2302");
        icons.put("FB-favON", "\u2605");
        icons.put("FB-favOFF", "\u2606");
        icons.put("FB-maschine", "\u2699");
        // activities and measurements
        icons.put("steps", "\u2698");
        icons.put("running", "\u27b9");
        icons.put("walking", "\u2698");
        icons.put("workout", "\u2692");
        icons.put("weight", "\u2696");
        icons.put("sleep_icon", "\u263e");
        icons.put("soundscape", "\u266b");
        icons.put("heartrate", "\u2665");
        // nutrition
        icons.put("protein", "\u2b24");
        icons.put("grains", "\u2698");
        icons.put("oils", "\u25c9");
        icons.put("sodium", "\u2234");
        icons.put("cholestrol", "\u25ce");
        // Keys may contain capitals and spaces and are matched exactly as written, so "ate late"
        // finds nothing.
        icons.put("Ate late", "\u263e");
        icons.put("Before bed", "\u263d");
        // weather
        icons.put("sun", "\u2600");
        icons.put("cloudy", "\u2601");
        icons.put("rain", "\u2602");
        icons.put("snow", "\u2744");
        icons.put("storm", "\u26a1");
    }

    /**
     * Returns the typeface character for this icon name, or an empty string
     * if not found.
     */
    public String get(String iconName) {
        // The containsKey check turns an unknown or null name into "" rather than null; for
        // example get("close") returns its glyph, while get("Close") returns "".
        if (icons.containsKey(iconName)) {
            return icons.get(iconName);
        }
        return "";
    }
}
