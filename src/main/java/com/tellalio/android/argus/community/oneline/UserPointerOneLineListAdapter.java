/*
 * Adapts a list of user pointers into one-line rows and reuses each row's holder. A new row gets a
 * holder stored as the view's tag, and every getView call rebinds that holder to the item at the
 * position.
 */
package com.tellalio.android.argus.community.oneline;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.community.AbstractUserPointer;

import java.util.List;

public class UserPointerOneLineListAdapter extends ArrayAdapter<AbstractUserPointer> {

    public UserPointerOneLineListAdapter(Activity context, List<AbstractUserPointer> objects) {
        super(context, R.layout.listview_avatar_one_line, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertView1 = getConvertView(convertView, parent);
        UserPointerOneLineHolder holder = (UserPointerOneLineHolder) convertView1.getTag();
        holder.fillData(getItem(position));
        return convertView1;
    }

    private View getConvertView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The adapter's context must be an AppCompatActivity, because it is cast here and
            // handed to the holder for starting the details screen.
            UserPointerOneLineHolder userPointerHolder = new UserPointerOneLineHolder((AppCompatActivity) getContext(), parent);
            convertView = userPointerHolder.getRoot();
            convertView.setTag(userPointerHolder);
        }
        return convertView;
    }
}
