/*
 * Singleton lookup from icon names to the characters of an icon font, filled in once when the
 * class loads. The name constants are the keys used in the constructor, and get falls back to an
 * empty string for any other name.
 */
package com.tellalio.android.argus.main_menu;

import java.util.HashMap;

/**
 * Maps the names of icons to their icon font character codes.
 */
public class MaterialDesignIconMap {

    public static final String BELL_ICON_NAME = "bell";
    public static final String MAGNIFY_ICON_NAME = "magnify";
    public static final String CLOSE_ICON_NAME = "close";
    public static final String ACCOUNT_PLUS = "account-plus";
    public static final String CHECKBOX_MARKED_CIRCLE_OUTLINE = "checkbox_marked_circle_outline";
    public static final String CLOSE_CIRCLE_OUTLINE = "close_circle_outline";
    public static final String ARROW_LEFT = "arrow_left";
    public static final String CAMERA = "camera";
    public static final String TROPHY = "trophy";
    public static final String ACCOUNT_MULTIPLE = "account_multiple";
    public static final String MAP_MARKER = "map_marker";
    public static final String PENCIL = "pencil";
    public static final String CHECK = "check";
    public static final String TAG = "tag";

    /**
     * Created eagerly in the static block, so getInstance always returns the same fully filled map
     * without any locking.
     */
    private static final MaterialDesignIconMap instance;
    /**
     * Written only in the private constructor, so after class loading calls to get only read it.
     */
    private HashMap<String, String> icons;

    static {
        instance = new MaterialDesignIconMap();
    }

    public static MaterialDesignIconMap getInstance() {
        return instance;
    }

    /**
     * Each put pairs one name constant with one font character; a name added later must be put
     * here or get returns "" for it.
     */
    private MaterialDesignIconMap() {
        icons = new HashMap<>();
        icons.put(BELL_ICON_NAME, "\uf14f");
        icons.put(MAGNIFY_ICON_NAME, "\uf24d");
        icons.put(CLOSE_ICON_NAME, "\uf1a4");
        icons.put(ACCOUNT_PLUS, "\uf109");
        icons.put(CHECKBOX_MARKED_CIRCLE_OUTLINE, "\uf18c");
        icons.put(CLOSE_CIRCLE_OUTLINE, "\uf1a2");
        icons.put(ARROW_LEFT, "\uf125");
        icons.put(CAMERA, "\uf178");
        icons.put(TROPHY, "\uf2e6");
        icons.put(ACCOUNT_MULTIPLE, "\uf107");
        icons.put(MAP_MARKER, "\uf250");
        icons.put(PENCIL, "\uf279");
        icons.put(CHECK, "\uf185");
        icons.put(TAG, "\uf2d1");
    }

    /**
     * Returns the typeface character for this icon name, or an empty string
     * if not found.
     */
    public String get(String iconName) {
        // containsKey guards the lookup so an unknown name, including null, gives "" rather than
        // null; every stored value is a non-null literal.
        if (icons.containsKey(iconName)) {
            return icons.get(iconName);
        }
        return "";
    }
}
