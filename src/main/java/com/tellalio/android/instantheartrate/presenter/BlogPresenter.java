/*
 * Empty class with no fields or methods.
 */
package com.tellalio.android.instantheartrate.presenter;

public class BlogPresenter {
}
