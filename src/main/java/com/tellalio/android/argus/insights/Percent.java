package com.tellalio.android.argus.insights;

/**
 * Numerical representation of something in percent
 */

public class Percent
{

}
