/*
 * Shows user pointers as two-line rows and filters them by name. It keeps two lists: allItems is
 * the unfiltered source, and filteredItems is the very list handed to ArrayAdapter, so the filter
 * changes what is shown by rewriting that list in place. reload only replaces the source, and the
 * displayed rows change on the next filter pass; for example, reload([Anna, Bob]) followed by
 * filter("") shows both.
 */
package com.tellalio.android.argus.community.twoline;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.community.AbstractUserPointer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserPointerTwoLineListAdapter extends ArrayAdapter<AbstractUserPointer> implements Filterable {

    private ColorStateList titleColorStateList;
    private CharSequence description;
    private ColorStateList descriptionColorStateList;
    private List<AbstractUserPointer> allItems;
    private List<AbstractUserPointer> filteredItems;
    private int checkboxVisibility;

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so only publishResults touches the displayed list.
     */
    private final Filter filter = new Filter() {
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredItems.clear();
            filteredItems.addAll((Collection<? extends AbstractUserPointer>) results.values);
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<AbstractUserPointer> filteredArrayNames = new ArrayList();
            // A null constraint matches every name.
            String searchValue = constraint == null ? "" : constraint.toString().toLowerCase();
            // Matching is a case-insensitive substring test on the name: "ann" matches "Joanna",
            // and an empty search keeps every item.
            for (AbstractUserPointer onmUserPointerInterface : allItems) {
                if (onmUserPointerInterface.getPointerName().toLowerCase().contains(searchValue)) {
                    filteredArrayNames.add(onmUserPointerInterface);
                }
            }

            results.values = filteredArrayNames;
            results.count = filteredArrayNames.size();
            return results;
        }
    };

    public UserPointerTwoLineListAdapter(Activity context, @NonNull ColorStateList titleColorStateList, CharSequence description, @NonNull ColorStateList descriptionColorStateList, int checkboxVisibility) {
        // Starts with an empty list, so nothing is shown until reload and a filter pass fill it.
        this(context, new ArrayList<AbstractUserPointer>(), titleColorStateList, description, descriptionColorStateList, checkboxVisibility);
    }

    private UserPointerTwoLineListAdapter(Activity context, List<AbstractUserPointer> objects, @NonNull ColorStateList titleColorStateList, CharSequence description, @NonNull ColorStateList descriptionColorStateList, int checkboxVisibility) {
        super(context, R.layout.listview_avatar_two_line, objects);
        this.titleColorStateList = titleColorStateList;
        this.description = description;
        this.descriptionColorStateList = descriptionColorStateList;
        // allItems is a copy, while filteredItems aliases the list given to the superclass;
        // clearing and refilling it in publishResults is what changes the visible rows.
        this.allItems = new ArrayList<>(objects);
        this.filteredItems = objects;
        this.checkboxVisibility = checkboxVisibility;
    }

    public List<AbstractUserPointer> getAllItems() {
        // Returns the list itself, not a copy.
        return allItems;
    }

    public void reload(List<? extends AbstractUserPointer> objects) {
        this.allItems = new ArrayList<>(objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row gets the same title color, description text and description color stored at
        // construction.
        View convertView1 = getConvertView(convertView, parent);
        UserPointerTwoLineHolder holder = (UserPointerTwoLineHolder) convertView1.getTag();
        holder.fillData(getItem(position), titleColorStateList, description, descriptionColorStateList);
        return convertView1;
    }

    private View getConvertView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            // getContext() must be an AppCompatActivity, as it is cast here.
            UserPointerTwoLineHolder userPointerHolder = new UserPointerTwoLineHolder((AppCompatActivity) getContext(), parent, checkboxVisibility);
            convertView = userPointerHolder.getRoot();
            convertView.setTag(userPointerHolder);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
