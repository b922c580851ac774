/*
 * Shows a list of users, each as a row with a name and a hexagonal avatar, and all rows share one
 * click listener supplied by the caller. The adapter starts with an empty list, and callers fill
 * it through swapData or empty it through clearData. getView builds or reuses a row through
 * getConvertView, which attaches a Holder as the row's tag, then fills the Holder's views from the
 * UserPointer at that position.
 */
package com.tellalio.android.argus.newsfeed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListViewAdapter for showing small avatar element in listview.
 *
 */

public class SmallAvatarListAdapter  extends ArrayAdapter<UserPointer> {
	
	private static final int LAYOUT_ID = R.layout.listview_small_avatar_element;
	/**
	 * Set on every row in getConvertView, so one listener receives clicks from all rows.
	 */
	private View.OnClickListener listener;
	
	/**
	 * Holds the text and image views of one row so getView can reach them without looking them up
	 * again.
	 */
	public class Holder {
		private TextView textView;
		private HexImageView imageView;

		public TextView getTextView(){
			return textView;
		}
	}

	public SmallAvatarListAdapter(Context context, View.OnClickListener listener) {
		super(context, R.layout.listview_small_avatar_element, new ArrayList<UserPointer>());
		this.listener = listener;
	}

	public void clearData() {
		clear();
		// Uses notifyDataSetInvalidated rather than notifyDataSetChanged, which tells the attached
		// list that the data is no longer valid.
		notifyDataSetInvalidated();
	}
	
	public void swapData(List<UserPointer> newData){
		clear();
		addAll(newData);
		// The old items are cleared before the new list is added, so the adapter holds exactly
		// newData afterwards.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = getConvertView( convertView);
		Holder holder = (Holder) view.getTag();
		holder.textView.setText( getItem( position).getName());
		// The user id is stored on the text view's tag, where the shared click listener can read
		// it.
		holder.textView.setTag(getItem( position).getId());

		if(!TextUtils.isEmpty(getItem(position).getId())) {
			// The picture URL is sized to the image view's current width, which is 0 if the row
			// has not been laid out yet.
			Uri avatarLink = API.getUserProfilePictureUrl(getItem(position).getId(), holder.imageView.getWidth());
			PicassoHttps.buildAvatarRequest(avatarLink, holder.imageView);
		}
		
		return view;
	}
	
	private View getConvertView( View convertView) {
		
		if ( convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from( ApplicationContextProvider.getApplicationContext());
			convertView = layoutInflater.inflate( LAYOUT_ID, null);
		}
		
		// A new Holder is built and attached as the tag on every call, for new and reused views
		// alike.
		Holder holder = new Holder();
		holder.textView = (TextView) convertView.findViewById( R.id.listview_small_avatar_element_textview);
		holder.imageView = (HexImageView) convertView.findViewById( R.id.listview_small_avatar_element_image);
		
		convertView.setOnClickListener(listener);
		convertView.setTag( holder);
		
		return convertView;
	}
}
