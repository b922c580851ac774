/*
 * Plain data holder for one reward record; all fields are public, mutable and carry no checks or
 * behaviour.
 */
package com.tellalio.android.argus.api.model;

public class Reward {
    public int amountSpent;
    public long created;
    public long endDate;
    public String id;
    public String productId;
    public int referredMonths;
    public int referrerMonths;
    public long startDate;
    public int totalSingleCredits;
    public String userId;
}
