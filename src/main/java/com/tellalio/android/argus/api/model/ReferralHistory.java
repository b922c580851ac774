/*
 * Holds a list of Reward entries that starts empty rather than null.
 */
package com.tellalio.android.argus.api.model;

import java.util.ArrayList;
import java.util.List;

public class ReferralHistory {
    public List<Reward> data = new ArrayList<Reward>();
}
