package com.tellalio.android.argus.mealplans.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks the plan that suits a set of test answers best: every answer adds the points the test's
 * scoring gives it to each plan, and the plan with most points wins (on a tie the one scored first).
 */
public class MealPlanScorer {

    private final Map<String, Map<String, Integer>> scoring;

    public MealPlanScorer(Map<String, Map<String, Integer>> scoring) {
        this.scoring = scoring;
    }

    /**
     * @param answers "q1:a,q2:b,..." as built by the test presenter
     * @return the id of the winning plan
     * @throws IllegalStateException when no answer scores any plan
     */
    public String assignPlan(String answers) {
        // Insertion order decides ties: with a strict comparison below, the plan scored first
        // keeps the lead. Example: q1:a gives {A:2, B:1} and q2:b gives {B:1}; both total 2 and A
        // wins.
        Map<String, Integer> totals = new LinkedHashMap<>();
        // answers must not be null; spaces around each answer are trimmed, so "q1:a, q2:b" works
        // too.
        for (String answer : answers.split(",")) {
            Map<String, Integer> points = scoring != null ? scoring.get(answer.trim()) : null;
            if (points == null) {
                continue;
            }
            for (Map.Entry<String, Integer> entry : points.entrySet()) {
                Integer total = totals.get(entry.getKey());
                // A null point value counts as 0, yet still enters the plan into the running.
                int value = entry.getValue() != null ? entry.getValue() : 0;
                totals.put(entry.getKey(), (total != null ? total : 0) + value);
            }
        }
        String best = null;
        // Starting at the minimum lets a plan with a negative total still win.
        int bestScore = Integer.MIN_VALUE;
        for (Map.Entry<String, Integer> entry : totals.entrySet()) {
            if (entry.getValue() > bestScore) {
                best = entry.getKey();
                bestScore = entry.getValue();
            }
        }
        // Reached when no answer matched the scoring, or when scoring is null.
        if (best == null) {
            throw new IllegalStateException("No plan scored for answers " + answers);
        }
        return best;
    }
}
