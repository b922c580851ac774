/*
 * Base fragment for pages that must provide and accept a title.
 */
package com.tellalio.android.argus.main_menu;

import android.support.v4.app.Fragment;

public abstract class TitledFragment extends Fragment {

    public abstract CharSequence getPageTitle();

    public abstract void setPageTitle(CharSequence pageTitle);
}
