package com.tellalio.android.argus.view;

import android.content.Context;

import java.util.List;

/**
 * The platform array adapter, over a list the caller keeps.
 */
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

    public ArrayAdapter(Context context, int resource, List<T> objects) {
        // The list is not copied: changes made through the adapter show up in the caller's list.
        super(context, resource, objects);
    }
}
