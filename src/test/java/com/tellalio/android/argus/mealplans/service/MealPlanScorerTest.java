package com.tellalio.android.argus.mealplans.service;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The meal-plan test's scoring: each answer adds its points per plan, the plan with most points
 * wins, a tie goes to the plan scored first, and answers that score nothing are an error.
 */
public class MealPlanScorerTest {

    /**
     * Takes name and points in pairs; an odd count fails with an index error. A LinkedHashMap
     * keeps the order the plans are given, and that order decides a tie.
     */
    private static Map<String, Integer> points(Object... planAndPoints) {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < planAndPoints.length; i += 2) {
            map.put((String) planAndPoints[i], (Integer) planAndPoints[i + 1]);
        }
        return map;
    }

    private static MealPlanScorer scorer() {
        Map<String, Map<String, Integer>> scoring = new HashMap<>();
        scoring.put("q1:a", points("balanced", 2, "lowcarb", 0));
        scoring.put("q1:b", points("balanced", 0, "lowcarb", 2));
        scoring.put("q2:a", points("balanced", 1, "lowcarb", 1));
        scoring.put("q2:b", points("lowcarb", 3));
        return new MealPlanScorer(scoring);
    }

    @Test
    public void sumsThePointsOfAllAnswers() {
        // balanced gets 2 + 0 = 2 and lowcarb gets 0 + 3 = 3, so lowcarb wins.
        assertEquals("lowcarb", scorer().assignPlan("q1:a,q2:b"));
    }

    @Test
    public void aTieGoesToThePlanScoredFirst() {
        Map<String, Map<String, Integer>> scoring = new HashMap<>();
        scoring.put("q1:a", points("balanced", 1, "lowcarb", 1));
        // Both plans get 1 point, and balanced was put in first.
        assertEquals("balanced", new MealPlanScorer(scoring).assignPlan("q1:a"));
    }

    @Test(expected = IllegalStateException.class)
    public void answersThatScoreNothingAreRejected() {
        // Neither answer is a key in the scoring map, so nothing is scored.
        scorer().assignPlan("q1:null,q2:x");
    }
}
