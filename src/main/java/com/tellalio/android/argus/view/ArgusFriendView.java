/*
 * Declares a class with no members, fields or behaviour.
 */
package com.tellalio.android.argus.view;

public class ArgusFriendView
{
}
