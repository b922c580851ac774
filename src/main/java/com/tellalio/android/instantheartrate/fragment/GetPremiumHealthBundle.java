package com.tellalio.android.instantheartrate.fragment;

import java.util.HashMap;

/**
 * Listener used by the fragment managers to communicate between themselves.
 */
public interface GetPremiumHealthBundle {
    /**
     * Called with a message and a map of extra values when a premium action is chosen.
     */
    void onPremiumClick(String message, HashMap<String, Object> map);
}
